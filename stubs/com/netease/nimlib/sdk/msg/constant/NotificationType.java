// Stand-in for the NetEase NIM SDK (not served): kinds of chat room notification messages.
package com.netease.nimlib.sdk.msg.constant;

public enum NotificationType {
    ChatRoomMemberIn,
    ChatRoomMemberExit,
    ChatRoomMemberKicked,
    ChatRoomManagerAdd,
    ChatRoomManagerRemove,
    ChatRoomMemberBlackAdd,
    ChatRoomInfoUpdated,
    ChatRoomQueueChange,
    /** Declared for completeness of the app's checks; the in-process IM never sends it. */
    ChatRoomMyRoomRoleUpdated
}
