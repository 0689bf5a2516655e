/*
 * Holds the fields of a service message attachment read from JSON: fromJson copies the optional
 * type, uri, text and nested ext values into mutable properties, and packetData returns null, so
 * nothing is serialized back out. The companion keeps the type codes private and exposes them only
 * through read-only getters.
 */
package com.galdanor.lib_business.room.attachment

import cn.velrovo.utilscore.log.LogUtils
import com.google.gson.JsonObject

class ServiceMsgAttachment(primary: Int, secondary: Int) : BaseMsgAttachment(primary, secondary) {
    override fun packetData(): String? {
        return null
    }

    var type: Int = 0
    var uri: String? = null
    var text: String? = null
    var ext: Ext? = null

    /**
     * Each key is read only when present. A missing key leaves the property at its earlier value,
     * which starts as 0 or null.
     */
    override fun fromJson(data: JsonObject) {
        if (data.has("type")) {
            type = data.get("type").asInt
        }

        if (data.has("uri")) {
            uri = data.get("uri").asString
        }

        if (data.has("text")) {
            text = data.get("text").asString
        }

        // ext is parsed only when it is a JSON object. Any other JSON type under "ext" leaves ext
        // unchanged. The gson instance used here is not declared in this class.
        if (data.has("ext")) {
            if (data.get("ext").isJsonObject) {
                ext = gson.fromJson(data.get("ext").asJsonObject, Ext::class.java)
                LogUtils.log("ext------$ext")
            }
        }

    }

    /**
     * proto defaults to 0 when the nested object has no proto field.
     */
    data class Ext(
            var proto: Int = 0
    )

    companion object {
        private val TYPE_TEXT = 10
        private val TYPE_PICT = 1
        private val TYPE_TXT_LINK = 2
        private val TYPE_TXT_ROOM = 3
        private val TYPE_TXT_PAGE = 4
        private val TYPE_PIC_LINK = 7
        private val TYPE_PIC_ROOM = 8
        private val TYPE_PIC_PAGE = 9

        val typeText: Int
            get() = TYPE_TEXT

        val typePict: Int
            get() = TYPE_PICT

        val typeTxtLink: Int
            get() = TYPE_TXT_LINK

        val typeTxtRoom: Int
            get() = TYPE_TXT_ROOM

        val typeTxtPage: Int
            get() = TYPE_TXT_PAGE

        val typePicLink: Int
            get() = TYPE_PIC_LINK

        val typePicRoom: Int
            get() = TYPE_PIC_ROOM

        val typePicPage: Int
            get() = TYPE_PIC_PAGE
    }

}
