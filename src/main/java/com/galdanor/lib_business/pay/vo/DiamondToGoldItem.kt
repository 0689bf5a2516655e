/*
 * Describes one diamond-to-gold product: its id, its name, the gold gained and the diamonds spent.
 * The selected flag has no wire annotation and defaults to false.
 */
package com.galdanor.lib_business.pay.vo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DiamondToGoldItem(
        @SerializedName("prodId")
        var prodId: Int,
        @SerializedName("prodName")
        var prodName: String,
        @SerializedName("goldNum")
        var goldNum: Long,
        @SerializedName("diamondNum")
        var diamondNum: Double,
        var selected: Boolean = false) : Serializable
