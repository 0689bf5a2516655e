package com.galdanor.lib_business.pay.vo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 提现-提现项目
 */
data class WithdrawItem(
    @SerializedName("prodId")
    var cashProdId: Long,
    @SerializedName("prodName")
    var cashProdName: String,
    @SerializedName("diamondNum")
    var diamondNum: Double,
    @SerializedName("cashNum")
    var cashNum: Long,
    var selected: Boolean = false
) : Serializable
