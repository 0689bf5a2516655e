/*
 * Gift wall entry whose giftUrl is read from either the "giftIcon" or the "giftUrl" JSON key.
 * Every field is a var, and equality and hashing cover all five fields.
 */
package com.galdanor.lib_business.gift.vo

import com.google.gson.annotations.SerializedName

/**
 * 礼物墙
 */
data class GiftWallVo (
    var uid:Long, //索引id
    var giftId:Int,
    var giftName:String,
    var amount:Int,
    @SerializedName(value = "giftIcon",alternate = ["giftUrl"])
    var giftUrl:String
){
    /**
     * Any differing field, amount included, makes two entries unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GiftWallVo) return false

        if (uid != other.uid) return false
        if (giftId != other.giftId) return false
        if (giftName != other.giftName) return false
        if (amount != other.amount) return false
        if (giftUrl != other.giftUrl) return false

        return true
    }

    /**
     * Depends on every mutable field, so changing an entry while it sits in a hash-based set or
     * map leaves it under its old hash.
     */
    override fun hashCode(): Int {
        var result = uid.hashCode()
        result = 31 * result + giftId
        result = 31 * result + giftName.hashCode()
        result = 31 * result + amount
        result = 31 * result + giftUrl.hashCode()
        return result
    }
}
