/*
 * Request body that pairs a uid (default 0) with an orderType, where 0 sorts by gift wall and 1 by
 * time. Equality and hashing use both fields.
 */
package com.galdanor.lib_business.gift.vo.body

data class GiftBody(
    var uid: Long = 0,
    var orderType: Int // 0=礼物墙，1=时间
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GiftBody) return false

        if (uid != other.uid) return false
        if (orderType != other.orderType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uid.hashCode()
        result = 31 * result + orderType
        return result
    }
}
