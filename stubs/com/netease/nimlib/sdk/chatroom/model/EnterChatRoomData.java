// Stand-in for the NetEase NIM SDK (not served): what the client says about itself when entering a chat room.
package com.netease.nimlib.sdk.chatroom.model;

import java.util.Map;

public class EnterChatRoomData {
    private final String roomId;
    private String nick;
    private String avatar;
    private Map<String, Object> extension;

    public EnterChatRoomData(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getNick() {
        return nick;
    }

    /** Nick in this room; without one the account's IM profile name is used. */
    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Map<String, Object> getExtension() {
        return extension;
    }

    /** The member's extension: carried as senderExtension on its messages and notifications. */
    public void setExtension(Map<String, Object> extension) {
        this.extension = extension;
    }
}
