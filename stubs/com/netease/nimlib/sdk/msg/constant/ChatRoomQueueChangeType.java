// Stand-in for the NetEase NIM SDK (not served): kinds of chat room queue (mic seat) changes.
package com.netease.nimlib.sdk.msg.constant;

public enum ChatRoomQueueChangeType {
    /** An element was added or replaced (key, content). */
    OFFER,
    /** An element was taken out (key, content). */
    POLL,
    /** The whole queue was emptied. */
    DROP,
    /** Several elements went at once: the transient elements of a member who left. */
    PARTCLEAR,
    undefined
}
