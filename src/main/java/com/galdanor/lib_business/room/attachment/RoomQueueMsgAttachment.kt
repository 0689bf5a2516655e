package com.galdanor.lib_business.room.attachment

import com.google.gson.JsonObject

/**
 * Holds the payload of a room queue message, the parser's first code 3: an optional user id and a
 * mic position.
 */
class RoomQueueMsgAttachment(first: Int, second: Int) : BaseMsgAttachment(first, second) {

    var uid: Long? = null
    /**
     * Integer.MIN_VALUE marks a position that has not been set, and packetData still writes it.
     */
    var micPosition: Int = Integer.MIN_VALUE

    /**
     * uid is left out when it is null, but mic_position is always written. With uid null and
     * position 2 the result is {"mic_position":2}.
     */
    override fun packetData(): String? {
        val jsonObject = JsonObject()

        if (uid != null) {
            jsonObject.addProperty("uid", uid)
        }

        jsonObject.addProperty("mic_position", micPosition)

        return jsonObject.toString()
    }

    override fun fromJson(data: JsonObject) {
        if (data.has("uid")) {
            uid = data.get("uid").asLong
        }

        if (data.has("mic_position")) {
            micPosition = data.get("mic_position").asInt
        }
    }

}
