/*
 * Gift definition that Gson builds from JSON, with several JSON keys mapped onto differently named
 * properties through SerializedName. It is Serializable, so a whole gift can be passed as one
 * object. Equality and hashing use only giftId, giftName and giftUrl, so gifts that differ only in
 * price, effects or selected state still count as equal.
 */
package com.galdanor.lib_business.gift.vo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * @Description 礼物实体类
 */
data class GiftVo(
    val giftId:Int, //礼物id
    val giftName:String, //礼物名
    @SerializedName("giftPrice")
    val goldPrice:Int, //礼物金币
    @SerializedName("giftIcon")
    val giftUrl:String, //礼物图片url
    val nobleId:Int = 0, //礼物需要贵族
    val nobleName:String, //礼物需要贵族名
    @SerializedName("giftSvgUrl")
    val svga:String, //礼物svga
    @SerializedName("effectSvgUrl")
    val shockSvga:String, //震撼效果svga
    @SerializedName("effectRate")
    val shockRate:Int, //触发震撼的几率
    @SerializedName("playPosition")
    val position:Int, //礼物播放位置 0全屏，1居中
    val isEffect:Boolean, //是否有特效
    val isTimeLimit:Boolean, //是否限时
    val isNew:Boolean, //是否新礼物
    val isMagic:Boolean = false,

    var selected:Boolean = false //是否被选中
):Serializable{


    /**
     * nobleId defaults to 0, so only a positive id marks a gift that needs a noble rank.
     */
    fun isNobleGift() = nobleId>0

    /**
     * Only 1 means centered playback; 0 (full screen) or any other value returns false.
     */
    fun isCenter() = position==1

    /**
     * selected is left out, so toggling selection never changes equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as GiftVo
        return giftId == other.giftId
                && giftName == other.giftName
                && giftUrl == other.giftUrl
    }

    /**
     * Uses the same three fields as equals, so equal gifts always hash alike.
     */
    override fun hashCode(): Int {
        var result = giftId
        result = 31 * result + giftName.hashCode()
        result = 31 * result + giftUrl.hashCode()
        return result
    }



}
