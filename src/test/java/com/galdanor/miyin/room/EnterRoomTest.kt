package com.galdanor.miyin.room

import android.widget.TextView
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.room.activity.ChatRoomActivity
import com.netease.nimlib.sdk.NimTestHooks
import io.agora.rtc.RtcTestHooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import server.MiYinServer
import server.RoomEndpoints

/** Job: enter another user's room (IM chat room, voice channel with the app id the server handed out, room/user/in); not without the microphone. */
@RunWith(RobolectricTestRunner::class)
class EnterRoomTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun enteringAnotherUsersRoomJoinsItsChatRoomAndVoiceChannel() {
        val owner = MiYinServer.addAccount("13800000512", "secret", "Bea")
        val roomId = RoomEndpoints.openRoomFor(owner, "Bea's songs")
        NimTestHooks.enterChatRoom(roomId.toString(), owner.toString(), "Bea", "", null)

        val main = RoomSteps.logIn("13800000511", nick = "Cal")
        val me = RoomSteps.uidOf("13800000511")

        // the microphone refused for good: the room says why, its opening dialog closes, and so
        // does the room, entered by nobody
        Router.openRoom(main, owner)
        val refused = RoomSteps.next(main, ChatRoomActivity::class.java)
        AppRunner.settle { refused.isFinishing }
        assertTrue(refused.isFinishing)
        assertEquals(refused.getString(R.string.speek_need_permission), AppRunner.toastText())
        // The latest dialog is the room's opening dialog, and it must have been closed, not left
        // over the finished screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(RoomSteps.serverHasUserIn(owner, me))
        RoomSteps.stop(refused)

        val room = RoomSteps.enterRoom(main, owner)

        assertEquals("Bea's songs", room.findViewById<TextView>(R.id.tv_room_title).text.toString())
        assertEquals(roomId, RoomInfoCache.INSTANCE.room?.roomId)
        // the server has me in the room; the IM chat room too; the voice channel is the room's,
        // joined with the app id /app/data/config handed out
        assertTrue(RoomSteps.serverHasUserIn(owner, me))
        assertTrue(RoomSteps.imMembers(roomId).contains(me.toString()))
        assertEquals(roomId.toString(), RtcTestHooks.channel())
        // The voice channel is named by the room id as text and joined with my uid narrowed to
        // Int.
        assertEquals(me.toInt(), RtcTestHooks.uid())
        // The app id must equal the value held in server state.
        assertEquals(MiYinServer.withState { it.agoraAppId }, RtcTestHooks.appId())
        RoomSteps.stop(room)
    }
}
