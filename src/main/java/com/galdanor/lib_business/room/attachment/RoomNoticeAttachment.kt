package com.galdanor.lib_business.room.attachment

import com.google.gson.JsonObject

/**
 * Holds the payload of a room notice message: a user's uid and nick plus a target uid and nick.
 */
class RoomNoticeAttachment(first: Int, second: Int) : BaseMsgAttachment(first, second) {

    var uid: Long? = 0
    var nick: String? = null

    var targetUid: Long? = 0
    var targetNick: String? = null

    /**
     * The two nick fields are read only when the key is present and not JSON null, so a null nick
     * leaves the field unchanged. The uid fields are checked only for presence.
     */
    override fun fromJson(data: JsonObject) {
        if (data.has("nick") && !data.get("nick").isJsonNull) {
            nick = data.get("nick").asString
        }

        if (data.has("uid")) {
            uid = data.get("uid").asLong
        }

        if (data.has("targetNick") && !data.get("targetNick").isJsonNull) {
            targetNick = data.get("targetNick").asString
        }

        if (data.has("targetUid")) {
            targetUid = data.get("targetUid").asLong
        }
    }

    /**
     * Writes all four fields under the keys that fromJson reads.
     */
    override fun packetData(): String {
        val jsonObject = JsonObject()

        jsonObject.addProperty("targetNick", targetNick)

        jsonObject.addProperty("nick", nick)
        jsonObject.addProperty("uid", uid)
        jsonObject.addProperty("targetUid", targetUid)

        return jsonObject.toString()
    }
}
