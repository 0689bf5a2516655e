// Stand-in for the NetEase NIM SDK (not served): session kinds. This client has one-to-one sessions and chat rooms; no teams are ever created.
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    P2P,
    Team,
    ChatRoom
}
