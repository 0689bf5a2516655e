/*
 * Serializable record of a gift from one sender to a single receiver, holding both users' ids,
 * avatars and nicknames together with the gift count, name and effect flags.
 */
package com.galdanor.lib_business.gift.vo

import java.io.Serializable

data class GiftOneResultVo(
    /** 送礼物者id */
    val uid: Long,
    /** 送礼物者头像 */
    val avatar: String,
    /** 送礼物者昵称 */
    val nick: String,
    /** 接收礼物者id */
    val targetUid: Long,
    /** 接收礼物者头像 */
    val targetAvatar: String,
    /** 接收礼物者昵称 */
    val targetNick: String,
    /** 礼物id */
    val giftId: Int,
    /** 礼物数量 */
    val giftNum: Int,
    /** 礼物名称 */
    var giftName: String,
    /** 是否有大礼物效果 */
    val hasBigEffect: Boolean,
    /** 礼物图标 */
    var giftIcon: String? = "",
    /** 礼物特效 */
    var giftSvga: String? = "",
    var shockSvga: String? = "",
    /** 是否是中间横幅礼物 */
    var isCenter: Boolean = false,
    /** 是否是魔幻礼物 */
    var isMagic: Boolean = false,
    /** 1-房间礼物 */
    var sendEnv: Byte = 1
): Serializable {

    /**
     * Because sendEnv defaults to 1, an instance built without setting it reports true here.
     */
    fun isRoomGift() = sendEnv == 1.toByte()
}
