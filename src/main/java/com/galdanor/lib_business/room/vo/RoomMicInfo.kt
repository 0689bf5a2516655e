package com.galdanor.lib_business.room.vo

/**
 * One mic seat's state, parsed by Gson from the room extension's "micQueue" values and from the
 * "micInfo" of a queue-info update; a lock keeps users off the seat, a closed mic keeps its user
 * in audience mode.
 */
data class RoomMicInfo(
        var position: Int = 0,
        var isMicLock: Boolean = false,
        var isMicClose: Boolean = false
)
