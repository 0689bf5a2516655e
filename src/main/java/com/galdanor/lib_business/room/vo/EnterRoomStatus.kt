/*
 * Lists the results a room entry can end in, including partial successes where mic position data
 * did or did not update.
 */
package com.galdanor.lib_business.room.vo

enum class EnterRoomStatus {

    /**
     * 进入中
     */
    ENTERING,

    /**
     * 已成功
     */
    SUCCESS,

    /**
     * 成功，且更新了麦位信息
     */
    SUCCESS_TO_UPDATE_MIC_MEMBER,

    /**
     * 成功，但是获取麦位信息失败
     */
    FAIL_TO_UPDATE_MIC_MEMBER,

    /**
     * 失败
     */
    FAIL,

    /**
     * 进入失败，但是黑名单用户仍标"已进入房间"状态
     */
    BLACK_ENTER,

    /**
     * 失败，但是还在聊天室中
     */
    CHAT_ROOM_NO_EXIT

}
