/*
 * Holds an account, a name and a code under matching JSON keys, in a form that Java serialization
 * can write.
 */
package com.galdanor.lib_business.pay.vo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BindAliAccountVo(
        @SerializedName("bfzAccount")
        var bfzAccount: String,
        @SerializedName("bfzName")
        var bfzName: String,
        @SerializedName("code")
        var code: String) : Serializable
