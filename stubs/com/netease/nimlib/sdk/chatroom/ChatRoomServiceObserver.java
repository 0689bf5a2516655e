// Stand-in for the NetEase NIM SDK (not served): observers of the chat rooms this client is in.
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.Events;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomKickOutEvent;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomStatusChangeData;

import java.util.List;

public class ChatRoomServiceObserver {
    /** Messages and notifications of the rooms this client's account is in. */
    public void observeReceiveMessage(Observer<List<ChatRoomMessage>> observer, boolean register) {
        Events.register(Events.ROOM_MESSAGES, observer, register);
    }

    /** This client was sent out of a room (kicked, blacklisted, room closed). */
    public void observeKickOutEvent(Observer<ChatRoomKickOutEvent> observer, boolean register) {
        Events.register(Events.ROOM_KICK_OUT, observer, register);
    }

    /** Connection status per room (LOGINING, LOGINED on enter). */
    public void observeOnlineStatus(Observer<ChatRoomStatusChangeData> observer, boolean register) {
        Events.register(Events.ROOM_STATUS, observer, register);
    }
}
