/*
 * An owner account opens a room on the server and locks position 0 before a second user logs in
 * and enters, so the lock must reach the app with the room's seat data at entry. Tapping the
 * locked seat must leave the IM queue empty, the cached seat without a member and the seat's nick
 * blank. The next seat then goes through a full take-and-release round: a tap puts me in the IM
 * queue under key "1", and the seat's pop-up "down" item removes that key again.
 */
package com.galdanor.miyin.room

import android.widget.ImageView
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
 * A seat its owner locked refuses a user who taps it (no queue entry, the seat stays locked and empty);
 * job: an open seat takes me up and lets me down again.
 */
@RunWith(RobolectricTestRunner::class)
class LockedSeatTest {
    companion object {
        /**
         * Runs once for the whole class, so the server and its accounts are shared by every test
         * in it.
         */
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun aLockedSeatRefusesMe() {
        val owner = MiYinServer.addAccount("13800000612", "secret", "Ola")
        val roomId = RoomEndpoints.openRoomFor(owner)
        RoomEndpoints.setMicFor(owner, 0, lock = true, on = true)
        val main = RoomSteps.logIn("13800000611")
        val room = RoomSteps.enterRoom(main, owner)

        val seat = room.findViewById<RoomAvatarView>(R.id.iv_room_user_avatar_1)
        // Seat view avatar_1 is micQueue index 0; in general seat N is position N - 1.
        AppRunner.settle { RoomInfoCache.INSTANCE.micQueue[0]?.mRoomMicInfo?.isMicLock == true }
        assertEquals(R.drawable.ic_room_mic_lock, shadowOf(seat.findViewById<ImageView>(R.id.iv_room_user_avatar).drawable).createdFromResId)
        seat.avatarView.performClick()
        // A refused tap leaves nothing to wait for, so a fixed 1000 ms gives any queue request
        // time to land before the checks.
        AppRunner.settle(1000)

        // The whole queue must be empty, not just key "0", so a tap that put me on some other
        // position also fails here.
        assertTrue(NimTestHooks.chatRoomQueue(roomId.toString()).isEmpty())
        assertEquals(null, RoomInfoCache.INSTANCE.micQueue[0].mChatRoomMember)
        assertEquals("", seat.findViewById<TextView>(R.id.tv_room_user_nick).text.toString())

        // the next seat is open: I go up (the IM queue has me at position 1), then down again
        val me = RoomSteps.uidOf("13800000611").toString()
        val seat2 = room.findViewById<RoomAvatarView>(R.id.iv_room_user_avatar_2)
        seat2.avatarView.performClick()
        // Queue keys are positions as strings: seat 2 is key "1".
        AppRunner.settle { NimTestHooks.chatRoomQueue(roomId.toString())["1"]?.contains(me) == true }
        assertTrue(NimTestHooks.chatRoomQueue(roomId.toString())["1"]!!.contains(me))
        AppRunner.settle { RoomInfoCache.INSTANCE.micQueue[1]?.mChatRoomMember?.account == me }
        assertEquals(me, RoomInfoCache.INSTANCE.micQueue[1].mChatRoomMember?.account)
        seat2.avatarView.performClick()
        AppRunner.settle(300)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val down = popup.contentView.findViewById<TextView>(R.id.pop_up_mic)
        assertEquals(room.getString(R.string.down_mic), down.text.toString())
        down.performClick()
        // Going down removes key "1" from the queue entirely, so the check is for null and not for
        // an empty value.
        AppRunner.settle { NimTestHooks.chatRoomQueue(roomId.toString())["1"] == null }
        assertEquals(null, NimTestHooks.chatRoomQueue(roomId.toString())["1"])
        RoomSteps.stop(room)
    }
}
