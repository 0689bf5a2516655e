package com.galdanor.lib_business.pay.vo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 提现账号vo
 */
data class WithdrawAccountVo(
    @SerializedName("uid")
    var uid: Long,
    @SerializedName("bfzAccount")
    var aliAccount: String,
    @SerializedName("bfzName")
    var name: String,
    @SerializedName("diamondNum")
    var diamondNum: Double,
    @SerializedName("hasPhone")
    var bindPhoneOrNot: Boolean
) : Serializable
