/*
 * Wraps a chat-room SDK member so the online list can carry extra mutable flags next to it. nick,
 * avatar and uid are read through from the wrapped member on each access, so they always reflect
 * its current values.
 */
package com.galdanor.lib_business.room.vo

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember

/**
 * A chat-room member as the online list shows it: the NIM member plus the role and mic flags the
 * repository sets while sorting, and the gender filled in from the user info.
 */
class OnlineChatMember(val chatRoomMember: ChatRoomMember) {
    var isAdmin: Boolean = false
    var isOnMic: Boolean = false
    var isRoomOwer: Boolean = false
    var gender: Int = 0

    /** The account as a number; null when it is not one. */
    val uid: Long?
        get() = chatRoomMember.account?.toLongOrNull()
    val nick: String?
        get() = chatRoomMember.nick
    val avatar: String?
        get() = chatRoomMember.avatar

    companion object {
        /** Online members first, then guests, each wrapped in a new OnlineChatMember. */
        fun coverToOnlineChatMember(onlineMembers: List<ChatRoomMember>, guests: List<ChatRoomMember>): List<OnlineChatMember> {
            // Concatenation keeps duplicates, so a member that appears in both lists shows up
            // twice.
            return (onlineMembers + guests).map { OnlineChatMember(it) }
        }

        fun coverToOnlineChatMember(member: ChatRoomMember?): OnlineChatMember? {
            // A null member gives null instead of a wrapper.
            return member?.let { OnlineChatMember(it) }
        }
    }
}
