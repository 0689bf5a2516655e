/*
 * A serializable frame record with a required url and a time that defaults to 0.
 */
package com.galdanor.lib_business.face.vo

import java.io.Serializable

data class FaceFrame(var time: Float = 0F, var url: String) : Serializable
