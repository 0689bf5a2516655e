// Stand-in for the NetEase NIM SDK (not served): a custom notification (sent by the app's backend, not stored as a message).
package com.netease.nimlib.sdk.msg.model;

public class CustomNotification {
    private final String fromAccount;
    private final String content;
    private final long time;

    public CustomNotification(String fromAccount, String content, long time) {
        this.fromAccount = fromAccount;
        this.content = content;
        this.time = time;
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

    @Override
    public String toString() {
        return "CustomNotification{from=" + fromAccount + ", content=" + content + "}";
    }
}
