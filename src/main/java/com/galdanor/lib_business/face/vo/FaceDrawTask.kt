/*
 * Bundles face frames, a current counter defaulting to 0, a MyPoint sender, and face and result
 * records.
 */
package com.galdanor.lib_business.face.vo

import java.io.Serializable

data class FaceDrawTask(var current: Int = 0, var frames: MutableList<FaceFrame>, var sender: MyPoint, var faceVo: FaceVo, var faceResultVo: FaceResultVo) : Serializable {
    companion object {
        val TAG: String = FaceDrawTask::class.java.simpleName
    }
}
