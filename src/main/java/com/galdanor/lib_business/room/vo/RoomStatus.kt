package com.galdanor.lib_business.room.vo

/**
 * 定义房间状态
 */
enum class RoomStatus {
    /**
     * Declaration order fixes the ordinals, so reordering shifts any ordinal-based use.
     */
    IN_ROOM,//在房间内(用户)
    IN_SAVE_ROOM,//在房间内(管理)
    EXIT_ROOM,//离开房间(用户)
    NO_IN_ROOM//没进去过
}
