/*
 * Pairs a RoomMicInfo with an optional chatroom member, plus gender and a selection flag.
 */
package com.galdanor.lib_business.room.vo

import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember

data class RoomQueueInfo(
        var mRoomMicInfo: RoomMicInfo,
        var mChatRoomMember: ChatRoomMember? = null,
        var gender: Int = 0,
        var selected: Boolean = false
)
