// Stand-in for the NetEase NIM SDK (not served): one entry of the recent contacts list: the last message of a session.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * A class here, built by the in-process IM; the SDK declares RecentContact as an interface.
 */
public class RecentContact {
    private final String contactId;
    private final SessionTypeEnum sessionType;
    private final IMMessage lastMessage;
    private final int unreadCount;

    public RecentContact(String contactId, SessionTypeEnum sessionType, IMMessage lastMessage, int unreadCount) {
        this.contactId = contactId;
        this.sessionType = sessionType;
        this.lastMessage = lastMessage;
        this.unreadCount = unreadCount;
    }

    public String getContactId() {
        return contactId;
    }

    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public String getRecentMessageId() {
        return lastMessage.getUuid();
    }

    public String getFromAccount() {
        return lastMessage.getFromAccount();
    }

    public MsgTypeEnum getMsgType() {
        return lastMessage.getMsgType();
    }

    public String getContent() {
        return lastMessage.getContent();
    }

    public MsgAttachment getAttachment() {
        return lastMessage.getAttachment();
    }

    public long getTime() {
        return lastMessage.getTime();
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    @Override
    public String toString() {
        return "RecentContact{" + sessionType + " " + contactId + ", unread=" + unreadCount + "}";
    }
}
