/*
 * Keeps the chat room's messages in memory and announces each stored message through the room
 * event LiveData taken from ChatRoomManager. The first addMessage on an empty list inserts a fixed
 * tip message first. Oldest entries are dropped once the list passes the cap. Because postEvent
 * uses setValue, addMessage must run on the main thread.
 */
package com.galdanor.lib_business.room.source.local

import android.arch.lifecycle.MutableLiveData
import cn.velrovo.utilscore.log.LogUtils
import com.galdanor.lib_business.im.api.ChatRoomManager
import com.galdanor.lib_business.room.vo.RoomEvent
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage

class RoomMessageCache {

    val maxMessages = 1000
    // 聊天室消息live data
    private val eventLiveData: MutableLiveData<RoomEvent> = ChatRoomManager.instance.roomEvents
    val messages: ArrayList<ChatRoomMessage> = ArrayList()

    companion object {
        val INSTANCE: RoomMessageCache by lazy { RoomMessageCache() }
    }

    /**
     * 清空聊天内容
     */
    fun clearMessages() {
        messages.clear()
    }


    fun createWelcomeMessage(): ChatRoomMessage {
        val roomNotificationMsg = "公告：为营造健康，绿色聊天，发现任何传播低俗、暴力、广告、政治等敏感或不良信息的行为，我们将进行封停账号处理，我们工作人员不会要求您提供个人信息，谨防被骗。"
        val cm = ChatRoomMessageBuilder.createTipMessage(roomNotificationMsg)
        cm.content = roomNotificationMsg
        return cm
    }

    /**
     * 添加聊天消息
     */
    fun addMessage(message: ChatRoomMessage?) {

        LogUtils.logDebug("addMessagesImmediately size(): " + messages!!.size)
        // This also runs for a null message, so a null call still seeds the tip.
        if (messages!!.size == 0) {
            val welcomeMsg = createWelcomeMessage()
            messages.add(welcomeMsg)
            postEvent(welcomeMsg)
        }

        // Trimming happens before the add, so the list can hold maxMessages + 1 entries: at 1001
        // one is removed, and the new message brings it back to 1001.
        if (messages!!.size > maxMessages) {
            messages.removeAt(0)
        }

        message?.let {
            // 添加到内存中
            messages.add(it)
            postEvent(it)
        }
    }

    private fun postEvent(message: ChatRoomMessage?) {
        eventLiveData.setValue(RoomEvent().setEvent(RoomEvent.RECEIVE_MSG).setChatRoomMessage(message))
    }
}
