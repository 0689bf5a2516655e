// Stand-in for the NetEase NIM SDK (not served): builds chat room messages from the logged-in account.
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.ChatRoomMessageImpl;
import com.netease.nimlib.InProcessIm;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;

public final class ChatRoomMessageBuilder {
    private ChatRoomMessageBuilder() {
    }

    public static ChatRoomMessage createChatRoomTextMessage(String roomId, String text) {
        ChatRoomMessageImpl m = new ChatRoomMessageImpl(roomId, MsgTypeEnum.text, InProcessIm.get().me());
        m.setContent(text);
        return m;
    }

    public static ChatRoomMessage createChatRoomCustomMessage(String roomId, MsgAttachment attachment) {
        ChatRoomMessageImpl m = new ChatRoomMessageImpl(roomId, MsgTypeEnum.custom, InProcessIm.get().me());
        m.setAttachment(attachment);
        return m;
    }

    /** A local tip line (never sent); the caller sets its content. */
    public static ChatRoomMessage createTipMessage(String roomId) {
        return new ChatRoomMessageImpl(roomId, MsgTypeEnum.tip, InProcessIm.get().me());
    }
}
