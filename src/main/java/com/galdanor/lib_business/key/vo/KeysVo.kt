/*
 * Gson fills these non-null String fields from JSON; the field: target places SerializedName on
 * the backing field Gson reads, so JSON keys spelled differently from their properties still map.
 */
package com.galdanor.lib_business.key.vo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class KeysVo(
    @field:SerializedName("agoraAppId")
    var agoraAppId:String,
    @field:SerializedName("qinnuAccessKey")
    var qiniuAccessKey:String,
    @field:SerializedName("qinnuSecretKey")
    var qiniuSecretKey:String,
    @field:SerializedName("netEaseAppKey")
    var netEaseAppKey:String,
    @field:SerializedName("clientSecret")
    var clientSecret:String,
    @field:SerializedName("faceSecret")
    var faceSecret:String
):Serializable
