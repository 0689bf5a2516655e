// Stand-in for the NetEase NIM SDK (not served): a chat room message.
package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.sdk.msg.model.IMMessage;

public interface ChatRoomMessage extends IMMessage {
    /** The sender's nick/avatar/extension on received messages; null on messages this client built. */
    ChatRoomMessageExtension getChatRoomMessageExtension();
}
