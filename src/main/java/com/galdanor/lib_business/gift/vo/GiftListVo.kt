package com.galdanor.lib_business.gift.vo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 礼物列表型类
 */
data class GiftListVo(
    /** 礼物列表 */
    @SerializedName("gift")
    val giftList: MutableList<GiftVo>,
    /** 礼物模板版本号 */
    val version: String
): Serializable
