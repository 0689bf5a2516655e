// Stand-in for the NetEase NIM SDK (not served): the notification of a change of the chat room queue (mic seats).
package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.sdk.msg.constant.ChatRoomQueueChangeType;
import com.netease.nimlib.sdk.msg.constant.NotificationType;

import java.util.ArrayList;
import java.util.Map;

public class ChatRoomQueueChangeAttachment extends ChatRoomNotificationAttachment {
    private final ChatRoomQueueChangeType chatRoomQueueChangeType;
    private final String key;
    private final String content;
    private final Map<String, String> contentMap;

    public ChatRoomQueueChangeAttachment(String operator, String operatorNick, ChatRoomQueueChangeType changeType,
                                         String key, String content, Map<String, String> contentMap) {
        super(NotificationType.ChatRoomQueueChange, operator, operatorNick, new ArrayList<String>(),
                new ArrayList<String>(), null);
        this.chatRoomQueueChangeType = changeType;
        this.key = key;
        this.content = content;
        this.contentMap = contentMap;
    }

    public ChatRoomQueueChangeType getChatRoomQueueChangeType() {
        return chatRoomQueueChangeType;
    }

    /** The element's key (OFFER, POLL); null for DROP and PARTCLEAR. */
    public String getKey() {
        return key;
    }

    /** The element's content (OFFER, POLL). */
    public String getContent() {
        return content;
    }

    /** The elements removed together (PARTCLEAR). */
    public Map<String, String> getContentMap() {
        return contentMap;
    }

    @Override
    public String toString() {
        return "ChatRoomQueueChangeAttachment{" + chatRoomQueueChangeType + ", key=" + key + ", content=" + content + "}";
    }
}
