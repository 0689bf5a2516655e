package com.galdanor.miyin.room

import android.view.View
import android.widget.TextView
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.widget.RoomAvatarView
import com.netease.nimlib.sdk.NimTestHooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.MiYinServer
import server.RoomEndpoints

/**
 * Job: mic seats. The owner locks a seat (room/mic/lockpos, the IM room's seat info reaching the
 * view), a user takes a seat through the IM queue (shown on the seat).
 */
@RunWith(RobolectricTestRunner::class)
class MicSeatTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    /**
     * Index in this array equals mic position: index 0 is seat 1, index 1 is seat 2.
     */
    private val seatIds = intArrayOf(R.id.iv_room_user_avatar_1, R.id.iv_room_user_avatar_2)

    @Test
    fun theOwnerLocksASeatAUserTakesAnotherAndSpeaks() {
        val room = RoomSteps.logInAndOpenMyRoom("13800000551", nick = "Ivy")
        val owner = RoomSteps.uidOf("13800000551")
        val roomId = RoomInfoCache.INSTANCE.room!!.roomId

        // lock seat 2 (position 1) from its pop-up
        val seat2 = room.findViewById<RoomAvatarView>(seatIds[1])
        seat2.avatarView.performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // The latest pop-up window is the one the seat tap just opened; its lock item is clicked
        // directly.
        popup.contentView.findViewById<View>(R.id.pop_mic_lock).performClick()
        AppRunner.settle { RoomInfoCache.INSTANCE.micQueue[1]?.mRoomMicInfo?.isMicLock == true }
        // The server's flag pair for position 1 must read exactly (true, false) after the lock.
        assertEquals(Pair(true, false), RoomEndpoints.micFlags(roomId, 1))
        assertTrue(RoomInfoCache.INSTANCE.micQueue[1].mRoomMicInfo.isMicLock)
        // Unlike a seat whose owner never opened a pop-up, the lock icon is checked on
        // avatarView's own drawable.
        assertEquals(R.drawable.ic_room_mic_lock, shadowOf(seat2.avatarView.drawable).createdFromResId)

        // another user takes seat 1 (position 0) through the IM queue
        val jay = MiYinServer.addAccount("13800000552", "secret", "Jay")
        // Jay exists on the server but enters only the IM chat room; the server's online set for
        // the room is not touched.
        NimTestHooks.enterChatRoom(roomId.toString(), jay.toString(), "Jay", "", null)
        // Key "0" puts Jay on position 0, so the app should move him into micQueue[0] and onto the
        // seat 1 view; the JSON's nick is what the seat shows.
        NimTestHooks.updateQueue(roomId.toString(), jay.toString(), "0",
            "{\"uid\":$jay,\"nick\":\"Jay\",\"avatar\":\"\",\"gender\":1}", true)
        val seat1 = room.findViewById<RoomAvatarView>(seatIds[0])
        AppRunner.settle { seat1.findViewById<TextView>(R.id.tv_room_user_nick).text.toString() == "Jay" }
        assertEquals("Jay", seat1.findViewById<TextView>(R.id.tv_room_user_nick).text.toString())
        assertEquals(jay.toString(), RoomInfoCache.INSTANCE.micQueue[0].mChatRoomMember?.account)

        RoomSteps.stop(room)
    }
}
