/*
 * Holds the payload of a car message, which the parser builds for first code 6: the car id, name
 * and effect, plus a user's nick and uid.
 */
package com.galdanor.lib_business.room.attachment

import com.google.gson.JsonObject

/**
 * 座驾消息
 */
class CarMsgAttachment(first: Int, second: Int) : BaseMsgAttachment(first, second) {

    var carId: Int? = 0
    var carName: String? = null
    var effect: String? = null

    var nick: String? = null
    var uid: Long? = 0

    /**
     * Each key is read only when it is present. Absent keys keep the field defaults, which are 0
     * for carId and uid and null for the strings.
     */
    override fun fromJson(data: JsonObject) {
        if (data.has("nick")) {
            nick = data.get("nick").asString
        }

        if (data.has("uid")) {
            uid = data.get("uid").asLong
        }

        if (data.has("effect")) {
            effect = data.get("effect").asString
        }

        if (data.has("carName")) {
            carName = data.get("carName").asString
        }

        if (data.has("carId")) {
            carId = data.get("carId").asInt
        }
    }

    /**
     * Writes all five fields under the same keys that fromJson reads, so a round trip through the
     * parser keeps them.
     */
    override fun packetData(): String {
        val jsonObject = JsonObject()

        jsonObject.addProperty("carId", carId)
        jsonObject.addProperty("carName", carName)
        jsonObject.addProperty("effect", effect)
        jsonObject.addProperty("nick", nick)
        jsonObject.addProperty("uid", uid)

        return jsonObject.toString()
    }
}
