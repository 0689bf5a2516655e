/*
 * A result record with nullable uid, avatar and nick, a face id, and a required resultIndices
 * list.
 */
package com.galdanor.lib_business.face.vo

import java.io.Serializable

data class FaceResultVo(var uid: Long? = 0, var avatar: String? = null, var nick: String? = null, var faceId: Int = 0, var resultIndices: List<Int>) : Serializable
