package com.galdanor.lib_business.room.attachment

import com.google.gson.JsonObject
import com.galdanor.lib_business.face.vo.FaceResultVo

/**
 * Holds a FaceResultVo payload. first is fixed to the face code 5, which is why the parser passes
 * only second.
 */
class FaceAttachment(second: Int)
    : BaseMsgAttachment(BaseMsgAttachment.getFirstRoomFace(), second) {

    var faceResultVo: FaceResultVo? = null

    /**
     * Only subtype 501 carries a payload. Any other second leaves faceResultVo null, packetData
     * returns null, and toJson then omits data.
     */
    override fun fromJson(data: JsonObject) {
        if (second == BaseMsgAttachment.getSecondRoomFace()) {
            faceResultVo = gson.fromJson(data, FaceResultVo::class.java)
        }
    }

    override fun packetData(): String? {
        return if (second == BaseMsgAttachment.getSecondRoomFace()) {
            gson.toJson(faceResultVo)
        } else {
            null
        }
    }
}
