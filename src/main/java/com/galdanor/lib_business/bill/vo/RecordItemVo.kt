/*
 * Gson-mapped, serializable record row where every field has a default, so any JSON key that is
 * absent leaves its field at zero, false or an empty string.
 */
package com.galdanor.lib_business.bill.vo

import com.galdanor.lib_common.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class RecordItemVo(
        @SerializedName("date")
        var date: Long = 0L,
        var diamondNum: Double = 0.0,
        var giftName: String = "",
        var giftNum: Long = 0L,
        var giftPict: String = "",
        var recordTime: Long = 0L,
        var srcAvatar: String = "",
        var srcNick: String = "",
        var targetAvatar: String = "",
        var targetNick: String = "",
        var goldNum: Long = 0L,
        var money: Long = 0L,
        var showStr: String = "",
        var optStr: String = "",
        var isHeader: Boolean = false,
        var payStr: String = "",
        var price: Long = 0L,
        var pict: String = ""
) : Serializable
