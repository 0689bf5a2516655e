// Stand-in for the NetEase NIM SDK (not served): a friend of the logged-in account.
package com.netease.nimlib.sdk.friend.model;

public class Friend {
    private final String account;

    public Friend(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }

    @Override
    public String toString() {
        return "Friend{" + account + "}";
    }
}
