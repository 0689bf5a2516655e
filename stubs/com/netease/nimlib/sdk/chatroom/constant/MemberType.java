// Stand-in for the NetEase NIM SDK (not served): the role of a chat room member.
package com.netease.nimlib.sdk.chatroom.constant;

public enum MemberType {
    /** The room's owner. */
    CREATOR,
    /** A manager set by the owner. */
    ADMIN,
    /** A fixed member (e.g. a former manager). */
    NORMAL,
    /** A visitor: present only while online. */
    GUEST
}
