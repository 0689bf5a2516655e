// Stand-in for the NetEase NIM SDK (not served): the message object behind ChatRoomMessage.
package com.netease.nimlib;

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessageExtension;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * A chat room message: a MessageImpl whose session type is always ChatRoom, plus a settable sender
 * extension.
 */
public class ChatRoomMessageImpl extends MessageImpl implements ChatRoomMessage {
    private ChatRoomMessageExtension chatRoomMessageExtension;

    public ChatRoomMessageImpl(String roomId, MsgTypeEnum msgType, String fromAccount) {
        super(roomId, SessionTypeEnum.ChatRoom, msgType, fromAccount);
    }

    @Override
    public ChatRoomMessageExtension getChatRoomMessageExtension() {
        return chatRoomMessageExtension;
    }

    public void setChatRoomMessageExtension(ChatRoomMessageExtension chatRoomMessageExtension) {
        this.chatRoomMessageExtension = chatRoomMessageExtension;
    }
}
