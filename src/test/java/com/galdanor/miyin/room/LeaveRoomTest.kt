package com.galdanor.miyin.room

import android.widget.TextView
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.netease.nimlib.sdk.NimTestHooks
import io.agora.rtc.RtcTestHooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.MiYinServer
import server.RoomEndpoints

/** Job: leave a room: minimise it (still in it), come back, then exit it (room/user/out, IM exit, voice channel left), then enter another. */
@RunWith(RobolectricTestRunner::class)
class LeaveRoomTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun minimiseKeepsMeInTheRoomAndExitLeavesIt() {
        val owner = MiYinServer.addAccount("13800000572", "secret", "Kim")
        val roomId = RoomEndpoints.openRoomFor(owner)
        val otherOwner = MiYinServer.addAccount("13800000573", "secret", "Lee")
        val otherRoomId = RoomEndpoints.openRoomFor(otherOwner)
        val main = RoomSteps.logIn("13800000571")
        val me = RoomSteps.uidOf("13800000571")
        // The Home list item is found by its title text, which for these rooms is the owner's nick
        // followed by 的房间.
        val room = RoomSteps.enterFromHomeList(main, "Kim的房间", owner)

        // minimise: the screen closes, I stay in the room
        RoomSteps.menuItem(room, R.id.tv_room_min_exit).performClick()
        // Minimise finishes the screen at once, with no confirm, so isFinishing holds right after
        // the click.
        assertTrue(room.isFinishing)
        AppRunner.settle(500)
        assertTrue(RoomSteps.serverHasUserIn(owner, me))
        assertTrue(RoomSteps.imMembers(roomId).contains(me.toString()))
        assertEquals(roomId.toString(), RtcTestHooks.channel())
        RoomSteps.stop(room)

        // back in, then exit
        val again = RoomSteps.openRoom(main, owner)
        // Waits until the cache holds Kim's room again, so the exit acts on this room.
        AppRunner.settle { RoomInfoCache.INSTANCE.room?.uid == owner }
        RoomSteps.menuItem(again, R.id.tv_room_exit).performClick()
        AppRunner.settle { again.isFinishing }
        assertTrue(again.isFinishing)
        assertFalse(RoomSteps.serverHasUserIn(owner, me))
        assertFalse(RoomSteps.imMembers(roomId).contains(me.toString()))
        // Exit, unlike minimise, clears the cached room.
        assertNull(RoomInfoCache.INSTANCE.room)
        RoomSteps.stop(again)

        // then another room from the Home list: its voice channel, the server has me, its owner named
        val other = RoomSteps.enterFromHomeList(main, "Lee的房间", otherOwner)
        // The voice channel now names the second room, so the first room's channel was left.
        assertEquals(otherRoomId.toString(), RtcTestHooks.channel())
        assertTrue(RoomSteps.serverHasUserIn(otherOwner, me))
        val ownerNick = other.findViewById<TextView>(R.id.tv_room_owner_nick)
        AppRunner.settle { ownerNick.text.toString() == "Lee" }
        assertEquals("Lee", ownerNick.text.toString())
        RoomSteps.stop(other)
    }
}
