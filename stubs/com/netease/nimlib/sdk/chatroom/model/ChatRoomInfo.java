// Stand-in for the NetEase NIM SDK (not served): a snapshot of a chat room.
package com.netease.nimlib.sdk.chatroom.model;

import java.util.Map;

public class ChatRoomInfo {
    private final String roomId;
    private final String name;
    private final String creator;
    private final int onlineUserCount;
    private final Map<String, Object> extension;

    public ChatRoomInfo(String roomId, String name, String creator, int onlineUserCount, Map<String, Object> extension) {
        this.roomId = roomId;
        this.name = name;
        this.creator = creator;
        this.onlineUserCount = onlineUserCount;
        this.extension = extension;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getName() {
        return name;
    }

    public String getCreator() {
        return creator;
    }

    public int getOnlineUserCount() {
        return onlineUserCount;
    }

    /** The room's extension as set by the app's backend (e.g. "micQueue"); may be null. */
    public Map<String, Object> getExtension() {
        return extension;
    }

    @Override
    public String toString() {
        return "ChatRoomInfo{" + roomId + ", name=" + name + ", online=" + onlineUserCount + "}";
    }
}
