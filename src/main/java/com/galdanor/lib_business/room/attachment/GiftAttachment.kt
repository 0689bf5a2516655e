package com.galdanor.lib_business.room.attachment

import com.google.gson.JsonObject
import com.galdanor.lib_business.gift.vo.GiftMulResultVo
import com.galdanor.lib_business.gift.vo.GiftOneResultVo

/**
 * Holds the payload of a room gift message, and the second code decides whether it is a
 * single-gift or a multi-gift value object.
 */
class GiftAttachment(
    first: Int, second: Int
) : BaseMsgAttachment(first, second) {

    var giftMulResultVo: GiftMulResultVo? = null
    var giftOneResultVo: GiftOneResultVo? = null

    /**
     * Subtype 401 fills giftOneResultVo and 402 fills giftMulResultVo, so parsing sets at most one
     * of the two. Any other subtype leaves both null.
     */
    override fun fromJson(data: JsonObject) {
        if (second == BaseMsgAttachment.getSecondRoomGiftOne()) {
            giftOneResultVo = gson.fromJson(data, GiftOneResultVo::class.java)
        } else if (second == BaseMsgAttachment.getSecondRoomGiftMul()) {
            giftMulResultVo = gson.fromJson(data, GiftMulResultVo::class.java)
        }
    }

    /**
     * Mirrors fromJson: the same subtype decides which object is serialized. An unknown subtype
     * gives null, so toJson writes no data key.
     */
    override fun packetData(): String? {
        return when (second) {
            BaseMsgAttachment.getSecondRoomGiftOne() -> {
                gson.toJson(giftOneResultVo)
            }
            BaseMsgAttachment.getSecondRoomGiftMul() -> {
                gson.toJson(giftMulResultVo)
            }
            else -> {
                null
            }
        }
    }
}
