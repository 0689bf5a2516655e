// Stand-in for the NetEase NIM SDK (not served): the login status of the IM account (and of a chat room connection).
package com.netease.nimlib.sdk;

public enum StatusCode {
    UNLOGIN,
    NET_BROKEN,
    CONNECTING,
    LOGINING,
    LOGINED,
    /** Logged in elsewhere / removed by the server: the client must log in again by hand. */
    KICKOUT,
    /** Account banned. */
    FORBIDDEN,
    /** Wrong account or token. */
    PWD_ERROR,
    /** Client version refused. */
    VER_ERROR;

    /** True for the statuses after which no automatic login is attempted. */
    public boolean wontAutoLogin() {
        return this == KICKOUT || this == FORBIDDEN || this == PWD_ERROR || this == VER_ERROR;
    }

    /** True when the connection was lost but the stored login may be used again. */
    public boolean shouldReLogin() {
        return this == UNLOGIN || this == NET_BROKEN;
    }
}
