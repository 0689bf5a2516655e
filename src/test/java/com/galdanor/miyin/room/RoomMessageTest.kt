package com.galdanor.miyin.room

import android.view.View
import android.widget.EditText
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.netease.nimlib.sdk.NimTestHooks
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.MiYinServer

/** Job: read and send room chat messages; a message the IM refuses (I am muted) does not show. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = RoomSteps.PHONE)
class RoomMessageTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    /**
     * The chat input is opened from the message icon first; the text is typed and sent with the
     * send button.
     */
    private fun send(room: android.app.Activity, text: String) {
        room.findViewById<View>(R.id.iv_room_message).performClick()
        room.findViewById<EditText>(R.id.et_room_chat_msg).setText(text)
        room.findViewById<View>(R.id.btn_room_chat_msg_send).performClick()
    }

    @Test
    fun messagesOfOthersAndMineShowAndARefusedOneDoesNot() {
        val room = RoomSteps.logInAndOpenMyRoom("13800000541", nick = "Gus")
        val me = RoomSteps.uidOf("13800000541").toString()
        val roomId = RoomInfoCache.INSTANCE.room!!.roomId.toString()
        val other = MiYinServer.addAccount("13800000542", "secret", "Fay").toString()
        // Fay exists on the server but enters only the IM chat room, which is enough for her
        // messages to reach mine.
        NimTestHooks.enterChatRoom(roomId, other, "Fay", "", null)

        // another user's message reaches my screen
        NimTestHooks.sendChatRoomMessage(roomId, other, "hi from Fay", null)
        AppRunner.settle { RoomSteps.screenText(room).contains("hi from Fay") }
        // The screen text is the failure message, so a miss shows everything that was on screen.
        assertTrue(RoomSteps.screenText(room), RoomSteps.screenText(room).contains("hi from Fay"))

        // mine goes to the IM and shows on my screen
        send(room, "hello all")
        AppRunner.settle { RoomSteps.screenText(room).contains("hello all") }
        assertTrue(RoomSteps.screenText(room).contains("hello all"))
        val sent = NimTestHooks.chatRoomHistory(roomId).last()
        assertEquals(me, sent.fromAccount)
        assertEquals(MsgTypeEnum.text, sent.msgType)
        assertEquals("hello all", sent.content)
        // A sent message clears the input box.
        assertEquals("", room.findViewById<EditText>(R.id.et_room_chat_msg).text.toString())

        // muted by the IM: the message is refused and does not show
        NimTestHooks.muteChatRoomMember(roomId, me, true)
        send(room, "will not pass")
        // A refused send leaves nothing to wait for, so a fixed 1000 ms is given before checking
        // it did not appear.
        AppRunner.settle(1000)
        assertFalse(RoomSteps.screenText(room).contains("will not pass"))
        assertFalse(NimTestHooks.chatRoomHistory(roomId).any { it.content == "will not pass" })
        RoomSteps.stop(room)
    }
}
