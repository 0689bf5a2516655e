// Stand-in for the NetEase NIM SDK (not served): which members ChatRoomService.fetchRoomMembers lists.
package com.netease.nimlib.sdk.chatroom.constant;

public enum MemberQueryType {
    /** Fixed members (owner, managers, normal, room-blacklisted), online or not. */
    NORMAL,
    /** Online visitors, latest first. */
    GUEST,
    /** Online fixed members. */
    ONLINE_NORMAL
}
