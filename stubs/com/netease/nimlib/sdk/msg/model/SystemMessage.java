// Stand-in for the NetEase NIM SDK (not served): a system message (friend request, invitation, ... from another party).
package com.netease.nimlib.sdk.msg.model;

/**
 * Holds only id, sender, content, time and unread; the NIM SDK's SystemMessage also has type,
 * targetId, status and attach.
 */
public class SystemMessage {
    private final long messageId;
    private final String fromAccount;
    private final String content;
    private final long time;
    private boolean unread = true;

    public SystemMessage(long messageId, String fromAccount, String content, long time) {
        this.messageId = messageId;
        this.fromAccount = fromAccount;
        this.content = content;
        this.time = time;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    @Override
    public String toString() {
        return "SystemMessage{id=" + messageId + ", from=" + fromAccount + ", content=" + content
                + ", unread=" + unread + "}";
    }
}
