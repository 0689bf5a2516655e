// Stand-in for the NetEase NIM SDK (not served): the connection status of the client in one chat room.
package com.netease.nimlib.sdk.chatroom.model;

import com.netease.nimlib.sdk.StatusCode;

public class ChatRoomStatusChangeData {
    public final String roomId;
    public final StatusCode status;

    public ChatRoomStatusChangeData(String roomId, StatusCode status) {
        this.roomId = roomId;
        this.status = status;
    }

    @Override
    public String toString() {
        return "ChatRoomStatusChangeData{" + roomId + ", " + status + "}";
    }
}
