/*
 * Describes one charge product read from JSON. Note that returnMoney is read from the giftGoldNum
 * key.
 */
package com.galdanor.lib_business.pay.vo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * As a data-class constructor property, selected takes part in equals and hashCode, so toggling it
 * changes equality.
 */
data class PayItem(
        @SerializedName("prodName")
        var prodName: String,
        @SerializedName("prodDesc")
        var prodDesc: String,
        @SerializedName("money")
        var money: Long,
        @SerializedName("giftGoldNum")
        var returnMoney: Long,
        @SerializedName("channel")
        var channel: Int,
        @SerializedName("prodId")
        var prodId: Long,
        var selected: Boolean = false) : Serializable
