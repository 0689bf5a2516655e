/*
 * Logs in by phone with nick "Ann", opens my own room from the Home tab's + icon and checks that
 * the server created a valid room for my uid. The app must have entered it: the room cache holds
 * the server's room id, the IM chat room lists me, and the title shown matches the server's title
 * built from my nick.
 */
package com.galdanor.miyin.room

import android.widget.TextView
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.netease.nimlib.sdk.NimTestHooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.MiYinServer

/** Job: open my own room from the Home tab's + icon, right after a phone login: named after my nick. */
@RunWith(RobolectricTestRunner::class)
class OpenRoomTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun theHomePlusIconOpensAndEntersMyOwnRoom() {
        val main = RoomSteps.logIn("13800000501", nick = "Ann")
        // the main screen loads the current user at its start (the Me tab was never opened)
        AppRunner.settle { UserInfoCache.instance.currentUser?.nick == "Ann" }
        val room = RoomSteps.openMyRoom(main)
        val uid = RoomSteps.uidOf("13800000501")
        // A room is keyed by its owner's uid, so my own room's roomUid is my uid.
        assertEquals(uid, room.roomUid)
        // the server opened the room, the app entered it
        val roomId = MiYinServer.withState { s -> s.rooms[uid]!!.also { assertTrue(it.valid) }.roomId }
        assertEquals(roomId, RoomInfoCache.INSTANCE.room?.roomId)
        val title = MiYinServer.withState { s -> s.rooms[uid]!!.title }
        // The title is the nick followed by 的房间: nick "Ann" gives "Ann的房间".
        assertEquals("Ann的房间", title)
        assertEquals(title, room.findViewById<TextView>(R.id.tv_room_title).text.toString())
        assertTrue(RoomSteps.imMembers(roomId).contains(uid.toString()))
        RoomSteps.stop(room)
    }
}
