/*
 * The init reply body, in which the JSON key faceConfig maps to faceJson and either part may be
 * absent.
 */
package com.galdanor.lib_business.init.vo

import com.google.gson.annotations.SerializedName
import com.galdanor.lib_common.annotation.Keep
import java.io.Serializable

@Keep
data class InitVo(@SerializedName("faceConfig") var faceJson: FaceJsonVo?,
                  var splashVo: SplashVo?) : Serializable
