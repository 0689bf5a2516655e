/*
 * Serializable record of one sender's gift to several receivers in targetUids; its display and
 * effect fields are var with defaults, so they can be set after construction.
 */
package com.galdanor.lib_business.gift.vo

import java.io.Serializable

data class GiftMulResultVo(
    /** 送礼物者id */
    val uid: Long,
    /** 送礼物者头像 */
    val avatar: String,
    /** 送礼物者昵称 */
    val nick: String,
    /** 接收礼物者id */
    val targetUids: List<Long>,
    /** 礼物id */
    val giftId: Int,
    /** 礼物数量 */
    val giftNum: Int,
    /** 是否大效果 */
    val hasBigEffect: Boolean,
    var giftIcon: String? = "",
    var giftName: String? = "",
    /** 礼物特效 */
    var giftSvga: String? = "",
    var shockSvga: String? = "",
    /** 是否是中间横幅礼物 */
    var isCenter: Boolean = false,
    /** 是否是魔幻礼物 */
    var isMagic: Boolean = false,
    /** 1-房间礼物 */
    var sendEnv: Byte = 1
) : Serializable {

    /**
     * Only a sendEnv of exactly 1 counts as a room gift; every other byte value returns false.
     */
    fun isRoomGift() = sendEnv == 1.toByte()
}
