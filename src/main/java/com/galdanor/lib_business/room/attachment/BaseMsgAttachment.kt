/*
 * Defines the common base for custom IM message attachments. Each one carries an integer pair,
 * where first picks the message category and second the subtype, plus a payload specific to that
 * subtype. Subclasses fill the payload in fromJson and serialize it in packetData. toJson wraps
 * that payload with the pair through MyMsgAttachmentParser.buildJson, and
 * MyMsgAttachmentParser.parse reverses this when a message arrives.
 */
package com.galdanor.lib_business.room.attachment

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment

/**
 * Both codes default to 0, which matches no branch in MyMsgAttachmentParser.parse.
 */
abstract class BaseMsgAttachment(
     val first: Int = 0,
     val second: Int = 0
) : MsgAttachment {

    /**
     * MyMsgAttachmentParser.parse chooses a subclass from the first codes for queue (3), service
     * (20), gift (4), face (5), car (6) and notice (7); subclasses compare second against the
     * subtype codes.
     */
    companion object {
        private const val RECHARGE_FIRST_MSG_TYPE = 1
        private const val RECHARGE_SECOND_MSG_TYPE = 101

        private const val ROOM_QUEUE_FIRST_MSG_TYPE_QUEUE = 3

        private const val ROOM_QUEUE_SECOND_MSG_TYPE_QUEUE_INVITE = 300
        private const val ROOM_QUEUE_SECOND_MSG_TYPE_QUEUE_KICK = 301
        private const val SERVICE_FIRST_MSG_TYPE = 20
        private const val SERVICE_SECOND_MSG_TYPE = 200

        private const val FIRST_ROOM_GIFT = 4
        private const val SECOND_ROOM_GIFT_ONE = 401
        private const val SECOND_ROOM_GIFT_MUL = 402

        private const val FIRST_ROOM_FACE = 5
        private const val SECOND_ROOM_FACE = 501

        private const val FIRST_ROOM_CAR = 6
        private const val SECOND_ROOM_CAR_IN = 601

        /**
         * Unlike the other codes these two are public, and the parser reads FIRST_ROOM_NOTICE
         * directly rather than through a getter.
         */
        const val FIRST_ROOM_NOTICE = 7
        const val SECOND_ROOM_NOTICE_SHARE = 701

        fun getRechargeFirstMsgType(): Int {
            return RECHARGE_FIRST_MSG_TYPE
        }

        fun getRechargeSecondMsgType(): Int {
            return RECHARGE_SECOND_MSG_TYPE
        }

        fun getRoomQueueFirstMsgType(): Int {
            return ROOM_QUEUE_FIRST_MSG_TYPE_QUEUE
        }

        fun getRoomQueueInviteMsgType(): Int {
            return ROOM_QUEUE_SECOND_MSG_TYPE_QUEUE_INVITE
        }

        fun getRoomQueueKickMsgType(): Int {
            return ROOM_QUEUE_SECOND_MSG_TYPE_QUEUE_KICK
        }

        fun getServiceFirstMsgType(): Int {
            return SERVICE_FIRST_MSG_TYPE
        }

        fun getServiceSecondMsgType(): Int {
            return SERVICE_SECOND_MSG_TYPE
        }

        fun getFirstRoomGift(): Int {
            return FIRST_ROOM_GIFT
        }

        fun getSecondRoomGiftOne(): Int {
            return SECOND_ROOM_GIFT_ONE
        }

        fun getSecondRoomGiftMul(): Int {
            return SECOND_ROOM_GIFT_MUL
        }

        fun getFirstRoomFace(): Int {
            return FIRST_ROOM_FACE
        }

        fun getSecondRoomFace(): Int {
            return SECOND_ROOM_FACE
        }

        fun getFirstRoomCar(): Int {
            return FIRST_ROOM_CAR
        }

        fun getSecondRoomCarIn(): Int {
            return SECOND_ROOM_CAR_IN
        }
    }

    /**
     * Subclasses use this to map payloads to and from value objects by reflection, as
     * FaceAttachment and GiftAttachment do.
     */
    protected val gson = Gson()

    abstract fun fromJson(data: JsonObject)

    protected abstract fun packetData(): String?

    override fun toJson(send: Boolean): String {
        // The send flag is ignored. For a gift with first 4 and second 401 this gives
        // {"first":4,"second":401,"data":"..."}, where data holds packetData as a string; the data
        // key is left out when packetData returns null.
        return MyMsgAttachmentParser.buildJson(first, second, packetData())
    }

    override fun toString(): String {
        return "BaseMsgAttachment(first=$first, second=$second)"
    }
}
