/*
 * Maps a user id and a diamond count, held as a Double, from JSON.
 */
package com.galdanor.lib_business.pay.vo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DiamondBalanceVo(
        @SerializedName("uid")
        var uid: Long,
        @SerializedName("diamondNum")
        var diamondNum: Double) : Serializable
