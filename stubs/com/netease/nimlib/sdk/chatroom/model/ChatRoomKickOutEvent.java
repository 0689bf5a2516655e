// Stand-in for the NetEase NIM SDK (not served): tells the client it is no longer in a chat room.
package com.netease.nimlib.sdk.chatroom.model;

import java.util.Map;

public class ChatRoomKickOutEvent {

    public enum ChatRoomKickOutReason {
        /** Put on the room's blacklist. */
        BE_BLACKLISTED,
        /** The room was closed. */
        CHAT_ROOM_INVALID,
        /** Kicked by the owner or a manager. */
        KICK_OUT_BY_MANAGER
    }

    private final String roomId;
    private final ChatRoomKickOutReason reason;
    private final Map<String, Object> extension;

    public ChatRoomKickOutEvent(String roomId, ChatRoomKickOutReason reason, Map<String, Object> extension) {
        this.roomId = roomId;
        this.reason = reason;
        this.extension = extension;
    }

    public String getRoomId() {
        return roomId;
    }

    public ChatRoomKickOutReason getReason() {
        return reason;
    }

    /** The notify extension the kicking member passed (null for other reasons). */
    public Map<String, Object> getExtension() {
        return extension;
    }

    @Override
    public String toString() {
        return "ChatRoomKickOutEvent{" + roomId + ", " + reason + "}";
    }
}
