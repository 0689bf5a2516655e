/*
 * Feeds the IM through NimTestHooks: plain-text notices, user infos, two chat messages and a JSON
 * service message, then checks the Messages tab's recent list, a one-to-one chat in both
 * directions and the service's chat. Rows are found by text and clicked through rowOf, since the
 * row takes the click. The IM's own recent contacts are read as well, to check that the open page
 * keeps the session read.
 */
package com.galdanor.miyin.home

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.im.activity.MsgDetailActivity
import com.galdanor.miyin.user.AccountSteps
import com.netease.nimlib.InProcessIm
import com.netease.nimlib.sdk.NimTestHooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job: the Messages tab: recent chats and service messages from the IM, and a one-to-one text chat opened with its messages. */
@RunWith(RobolectricTestRunner::class)
class MsgTabTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun recentChatsAndServiceMessageThenAChatBothWays() {
        val (_, main) = HomeSteps.logIn(51)
        // a notification and a broadcast in plain text, not JSON, are passed over
        NimTestHooks.sendCustomNotification("100900", "您有新的消息")
        NimTestHooks.broadcast("100900", "系统维护通知")
        // The notices are handled before any session exists; the checks below expect only the two
        // real sessions at the top.
        AppRunner.settle(200)
        // These infos give the display names the rows and the chat title show: 小红 for the chat
        // partner and 官方客服 for the service.
        NimTestHooks.putUserInfo("100901", "小红", "", 2)
        NimTestHooks.putUserInfo("100900", "官方客服", "", 0)
        NimTestHooks.sendP2PMessage("100901", "你好", null)
        NimTestHooks.sendP2PMessage("100901", "今晚开房吗", null)
        Thread.sleep(5) // the service message comes later
        // A data type 10 message with a text; its row and its chat show that text.
        NimTestHooks.sendP2PMessage("100900", null,
            "{\"first\":20,\"second\":200,\"data\":{\"type\":10,\"text\":\"欢迎来到语音房\"}}")

        HomeSteps.tab(main, R.id.main_tab_msg)
        // Searches are scoped to MsgFragment's view so that text in other tabs' views cannot
        // match.
        val msg = main.supportFragmentManager.fragments.first { it is com.galdanor.miyin.home.fragment.MsgFragment }.view!!
        AppRunner.settle { viewWithText(msg, "小红") != null && viewWithText(msg, "官方客服") != null }
        // latest first; the service message shows its text, the chat its last text and two unread
        val list = msg.findViewById<RecyclerView>(R.id.recycler_view)
        // Row 0 is the service's session, whose message is the latest; row 1 is 小红's, with the
        // last text and an unread count of 2 for its two messages.
        assertNotNull(viewWithText(list.getChildAt(0), "官方客服"))
        assertNotNull(viewWithText(list.getChildAt(0), "欢迎来到语音房"))
        assertNotNull(viewWithText(list.getChildAt(1), "今晚开房吗"))
        assertNotNull(viewWithText(list.getChildAt(1), "2"))
        assertEquals(View.GONE, msg.findViewById<View>(R.id.message_list_empty_hint).visibility)

        // the chat opens the one-to-one page with both messages, oldest first; my reply shows after them
        rowOf(viewWithText(msg, "小红")!!).performClick()
        val chat = AccountSteps.next(main, MsgDetailActivity::class.java)
        assertEquals("小红", chat.findViewById<TextView>(R.id.tv_center_title).text.toString())
        // texts reads only laid-out bubbles, so the test waits until some exist.
        AppRunner.settle { texts(chat).isNotEmpty() }
        assertEquals(listOf("你好", "今晚开房吗"), texts(chat))
        chat.findViewById<EditText>(R.id.et_msg_detail_input).setText("在吗")
        chat.findViewById<View>(R.id.btn_msg_detail_send).performClick()
        AppRunner.settle { viewWithText(chat.findViewById(R.id.rv_msg_detail), "在吗") != null }
        assertEquals(listOf("你好", "今晚开房吗", "在吗"), texts(chat))
        // A sent message clears the input.
        assertEquals("", chat.findViewById<EditText>(R.id.et_msg_detail_input).text.toString())
        // the IM recorded it as the session's last message, read
        val session = InProcessIm.get().recentContacts().first { it.contactId == "100901" }
        assertEquals("在吗", session.content)
        assertEquals(0, session.unreadCount)

        // the other user answers while the page is open
        NimTestHooks.sendP2PMessage("100901", "在的", null)
        AppRunner.settle { viewWithText(chat.findViewById(R.id.rv_msg_detail), "在的") != null }
        assertNotNull(viewWithText(chat.findViewById(R.id.rv_msg_detail), "在的"))
        // A message that arrives while the chat is open leaves the unread count at 0.
        assertEquals(0, InProcessIm.get().recentContacts().first { it.contactId == "100901" }.unreadCount)
        // an empty message is refused
        chat.findViewById<View>(R.id.btn_msg_detail_send).performClick()
        assertEquals(chat.getString(R.string.chat_msg_empty), AppRunner.toastText())

        // the service's chat: opened with the message already in it; one that arrives shows in its registered item view, and opens the room it names
        rowOf(viewWithText(msg, "官方客服")!!).performClick()
        val service = AccountSteps.next(main, MsgDetailActivity::class.java)
        // A type 3 message with a uri and a text; it must render in the item view holding
        // tv_msg_title, and a click on that view's parent must open the room the uri names.
        NimTestHooks.sendP2PMessage("100900", null,
            "{\"first\":20,\"second\":200,\"data\":{\"type\":3,\"uri\":\"100777\",\"text\":\"来房间玩\"}}")
        val messages = service.findViewById<View>(R.id.rv_msg_detail)
        AppRunner.settle { viewWithText(messages, "来房间玩") != null }
        val title = viewWithText(messages, "来房间玩")!!
        assertEquals(R.id.tv_msg_title, title.id)
        // The earlier type 10 message is in this chat as well.
        assertNotNull(viewWithText(messages, "欢迎来到语音房"))
        (title.parent as View).performClick()
        val room = HomeSteps.started(service)
        assertEquals(com.galdanor.miyin.room.activity.ChatRoomActivity::class.java.name, room.component?.className)
        // The uri string arrives as the long roomUid 100777.
        assertEquals(100777L, room.getLongExtra("roomUid", 0))
    }

    /** The texts of the chat's bubbles, top to bottom. */
    private fun texts(chat: MsgDetailActivity): List<String> {
        val list = chat.findViewById<RecyclerView>(R.id.rv_msg_detail)
        // Bubbles without tv_msg_detail_content, such as the service's item views, are dropped by
        // mapNotNull; only laid-out children are read.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.tv_msg_detail_content)?.text?.toString() }
    }
}
