/*
 * A face list plus a version number and a zip url with its MD5, all defaulted.
 */
package com.galdanor.lib_business.face.vo

import java.io.Serializable

data class FaceListVo(var faces: List<FaceVo> = arrayListOf(), var version: Int = 0, var zipMd5: String = "", var zipUrl: String = "") : Serializable {

}
