/*
 * Turns the raw attachment string of an incoming IM custom message into a typed BaseMsgAttachment,
 * and builds the envelope string that those attachments send. parse reads the first and second
 * codes, picks a subclass by first alone, and then hands it the data object to fill. buildJson
 * writes the same envelope that BaseMsgAttachment.toJson produces.
 */
package com.galdanor.lib_business.room.attachment

import cn.velrovo.utilscore.log.LogUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser

class MyMsgAttachmentParser : MsgAttachmentParser {

    companion object {
        /**
         * data is stored as a string property, not as a nested object, so the envelope holds JSON
         * text inside JSON; a null data leaves the key out.
         */
        fun buildJson(first: Int, second: Int, data: String?): String {
            val jsonObject = JsonObject()

            jsonObject.addProperty("first", first)
            jsonObject.addProperty("second", second)

            if (data != null) {
                jsonObject.addProperty("data", data)
            }

            return jsonObject.toString()
        }
    }

    private val jsonParser = JsonParser()

    override fun parse(attachment: String): MsgAttachment {
        LogUtils.log("收到自定义消息: $attachment")

        var baseMsgAttachment: BaseMsgAttachment? = null
        try {
            val fullAttachmentJsonElement = jsonParser.parse(attachment)
            val fullAttachmentJsonObject = fullAttachmentJsonElement.asJsonObject

            // If first or second is missing, get returns null and this call throws, so control
            // goes to the catch and then to the raw fallback below.
            val first = fullAttachmentJsonObject.get("first").asInt
            val second = fullAttachmentJsonObject.get("second").asInt

            // Only first is used to choose the subclass; second is passed on for the subclass to
            // interpret. An unknown category gives null.
            val parsingBaseMsgAttachment: BaseMsgAttachment? = when {
                first == BaseMsgAttachment.getRoomQueueFirstMsgType() -> {
                    RoomQueueMsgAttachment(first, second)
                }
                first == BaseMsgAttachment.getServiceFirstMsgType() -> {
                    ServiceMsgAttachment(first, second)
                }
                first == BaseMsgAttachment.getFirstRoomGift() -> {
                    GiftAttachment(first, second)
                }
                first == BaseMsgAttachment.getFirstRoomFace() -> {
                    FaceAttachment(second)
                }
                first == BaseMsgAttachment.getFirstRoomCar() -> {
                    CarMsgAttachment(first, second)
                }
                first == BaseMsgAttachment.FIRST_ROOM_NOTICE -> {
                    RoomNoticeAttachment(first, second)
                }
                else -> {
                    null
                }
            }
            // This is assigned before data is read, so if reading data throws, a typed attachment
            // is still returned, only unfilled.
            baseMsgAttachment = parsingBaseMsgAttachment

            // data 可能是 JSON 字符串，也可能是 JSON 对象
            val dataElement = fullAttachmentJsonObject.get("data")
            // A string value is parsed a second time, so "{\"uid\":1}" becomes an object. A JSON
            // null gives null and fromJson is skipped. A missing data key throws here and is
            // caught.
            val dataObject: JsonObject? = when {
                dataElement.isJsonPrimitive -> {
                    jsonParser.parse(dataElement.asString).asJsonObject
                }
                dataElement.isJsonObject -> {
                    dataElement.asJsonObject
                }
                else -> {
                    null
                }
            }

            if (parsingBaseMsgAttachment != null && dataObject != null) {
                parsingBaseMsgAttachment.fromJson(dataObject)
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // When no category matched, or parsing failed before the assignment, an anonymous
        // attachment returns the original string unchanged from toJson.
        return baseMsgAttachment ?: object : MsgAttachment {
            override fun toJson(send: Boolean): String = attachment
        }
    }
}
