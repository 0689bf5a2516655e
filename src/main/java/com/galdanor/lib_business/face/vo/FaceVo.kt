/*
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor
 * that Gson can use before it fills in the fields. picturesRootDirectory is declared in the class
 * body, so it is not part of equals, hashCode, copy or toString.
 */
package com.galdanor.lib_business.face.vo

import java.io.Serializable

/**
 * One face of the face list (parsed by Gson from the decrypted face configuration). Its pictures
 * are the frames `<enName>_<index>.png` in picturesRootDirectory, which FaceManager sets once the
 * face zip is unpacked: animCount frames played repeatCount times (animFrameDuration ms each), then
 * resultCount result pictures picked from resultIndexStart..resultIndexEnd (shown resultDuration
 * ms), with or without repeats as `repeat` says.
 */
data class FaceVo(
        var id: Int = 0,
        var enName: String = "",
        var CNName: String = "",
        var iconImageIndex: Int = 0,
        var displayType: Int = DISPLAY_TYPE_FLOW,
        var animCount: Int = 0,
        var animFrameDuration: Float = 0F,
        var repeatCount: Int = 0,
        var resultCount: Int = 0,
        var resultDuration: Float = 0F,
        var resultIndexStart: Int = 0,
        var resultIndexEnd: Int = 0,
        var repeat: Int = 0,
        var isNobleFace: Boolean = false,
        var nobleId: Int = 0
) : Serializable {

    /**
     * This stays null until it is set; getFacePath then returns "null/<enName>_<index>.png".
     */
    var picturesRootDirectory: String? = null

    fun getFacePath(index: Int): String {
        // With root "/sdcard/faces", enName "smile" and index 3, the result is
        // "/sdcard/faces/smile_3.png".
        return "$picturesRootDirectory/${enName}_$index.png"
    }

    companion object {
        /** Several result pictures are laid out side by side. */
        const val DISPLAY_TYPE_FLOW = 0
        /** Several result pictures are drawn over each other. */
        const val DISPLAY_TYPE_OVERLAY = 1
        /** `repeat` value: each result index may come up only once. */
        const val RESULT_CAN_NOT_REPEAT = 0
    }
}
