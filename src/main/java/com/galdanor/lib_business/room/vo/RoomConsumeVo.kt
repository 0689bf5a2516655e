/*
 * Holds a user's profile fields, ctrbUid and summed gold.
 */
package com.galdanor.lib_business.room.vo

data class RoomConsumeVo(
        var uid: Long,
        var nick: String,
        var avatar: String,
        var gender: Int,
        var ctrbUid: Long,
        var sumGold: Long
)
