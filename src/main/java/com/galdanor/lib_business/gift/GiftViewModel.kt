/*
 * Connects gift sending and gift display for a chat room. The view calls sendGift, which picks the
 * single-recipient or multi-recipient repository path. The repository's result LiveData feed
 * roomEvents through the observers registered in init. Each non-null result becomes a gift
 * RoomEvent, is broadcast as a custom chat-room message when it is a room gift, and may add an
 * SVGA animation event. The gift list comes straight from the repository, while the gift wall is
 * reloaded through a switchMap each time loadGiftWall sets a new GiftBody.
 */
package com.galdanor.lib_business.gift

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.text.TextUtils

import cn.velrovo.utilscore.widget.ToastUtils

import com.galdanor.lib_business.BaseViewModel
import com.galdanor.lib_business.gift.repository.GiftRepository
import com.galdanor.lib_business.gift.vo.GiftMulResultVo
import com.galdanor.lib_business.gift.vo.GiftOneResultVo
import com.galdanor.lib_business.gift.vo.GiftVo
import com.galdanor.lib_business.gift.vo.GiftWallVo
import com.galdanor.lib_business.gift.vo.body.GiftBody
import com.galdanor.lib_business.im.api.ChatRoomManager
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.lib_business.room.attachment.BaseMsgAttachment
import com.galdanor.lib_business.room.attachment.GiftAttachment
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.room.vo.RoomEvent
import com.galdanor.lib_business.source.LiveDataTransformations
import com.galdanor.lib_business.vo.Resource
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage

class GiftViewModel(private val giftRepository: GiftRepository, private val nimRepository: NimRepository) : BaseViewModel() {

    /**
     * Single stream the view observes for gift results and their animations; both sources added in
     * init write to it.
     */
    private val roomEvents = MediatorLiveData<RoomEvent>()

    init {
        // The repository publishes null when a send fails, and the let block skips those values,
        // so failures produce no event.
        roomEvents.addSource(giftRepository.getMulGiftResult(), Observer { result: GiftMulResultVo? ->
            result?.let { _result ->
                val event = RoomEvent().setEvent(RoomEvent.RECEIVE_MULTI_GIFT).setGiftMulResult(_result)
                roomEvents.value = event

                if (_result.isRoomGift()) {
                    sendMulGiftMessage(_result)
                }
                // Magic gifts animate only when they have a big effect, using shockSvga; other
                // gifts use giftSvga. For example, isMagic=true with hasBigEffect=false gives
                // null, so no SVGA event follows.
                var giftSvgaPath: String? = if (_result.isMagic) {
                    if (_result.hasBigEffect) _result.shockSvga else null
                } else {
                    _result.giftSvga
                }
                if (!TextUtils.isEmpty(giftSvgaPath)) {
                    // This second setValue comes right after the plain gift event, so active
                    // observers see both in order; a banner is requested only for non-magic gifts.
                    roomEvents.value = RoomEvent().setEvent(RoomEvent.RECEIVE_SVGA_GIFT).setSvgaUrl(giftSvgaPath)
                            .setNeedBanner(!_result.isMagic).setGiftMulResult(_result)
                }
            }
        })
        // Mirrors the multi-gift source above for single-recipient results, attaching the result
        // with setGiftOneResult instead.
        roomEvents.addSource(giftRepository.getOneGiftResult(), Observer { result: GiftOneResultVo? ->
            result?.let { _result ->
                val event = RoomEvent().setEvent(RoomEvent.RECEIVE_ONE_GIFT).setGiftOneResult(_result)
                roomEvents.value = event

                if (_result.isRoomGift()) {
                    sendOneGiftMessage(_result)
                }
                var giftSvgaPath: String? = if (_result.isMagic) {
                    if (_result.hasBigEffect) _result.shockSvga else null
                } else {
                    _result.giftSvga
                }
                if (!TextUtils.isEmpty(giftSvgaPath)) {
                    roomEvents.value = RoomEvent().setEvent(RoomEvent.RECEIVE_SVGA_GIFT).setSvgaUrl(giftSvgaPath)
                            .setNeedBanner(!_result.isMagic).setGiftOneResult(_result)
                }
            }
        })
    }

    /**
     * Does nothing when no room is cached; otherwise wraps the result in a gift attachment, sends
     * it to that room and adds it to the local message list.
     */
    private fun sendOneGiftMessage(result: GiftOneResultVo) {
        val room = RoomInfoCache.INSTANCE.room
        if (room != null) {
            val roomId = room.roomId
            val attachment = GiftAttachment(BaseMsgAttachment.getFirstRoomGift(), BaseMsgAttachment.getSecondRoomGiftOne())
            attachment.giftOneResultVo = result
            val message: ChatRoomMessage = ChatRoomMessageBuilder
                    .createChatRoomCustomMessage(roomId.toString(), attachment)
            // Fire-and-forget send; the message is cached locally right after, whatever the send
            // result.
            nimRepository.sendChatRoomMessage(message, false).subscribe()

            ChatRoomManager.instance.addMessages(message)
        }
    }

    /**
     * Same flow as sendOneGift, but the attachment uses the multi-gift second type and carries the
     * GiftMulResultVo.
     */
    private fun sendMulGiftMessage(result: GiftMulResultVo) {
        val room = RoomInfoCache.INSTANCE.room
        if (room != null) {
            val roomId = room.roomId
            val attachment = GiftAttachment(BaseMsgAttachment.getFirstRoomGift(), BaseMsgAttachment.getSecondRoomGiftMul())
            attachment.giftMulResultVo = result
            val message: ChatRoomMessage = ChatRoomMessageBuilder
                    .createChatRoomCustomMessage(roomId.toString(), attachment)
            nimRepository.sendChatRoomMessage(message, false).subscribe()

            ChatRoomManager.instance.addMessages(message)
        }
    }

    /**
     *
     * @param targetUids 发送给谁（可以多个用户，也可以一个)（例子："1,2,3" ||  "1"）
     * @param roomId 房间id
     * @param giftVo 礼物对象
     * @param count 礼物数量
     */
    fun sendGift(targetUids: String?, roomId: Long?, giftVo: GiftVo?, count: Int?) {
        // Any missing argument shows an error toast and sends nothing.
        if (targetUids == null || roomId == null || giftVo == null || count == null) {
            ToastUtils.showError("发送礼物失败，未知错误！")
            return
        }
        // A single id such as "1" parses as a Long and takes the one-recipient path; a list such
        // as "1,2,3" fails to parse and goes to sendMulGift unchanged.
        if (targetUids.toLongOrNull() != null) {
            giftRepository.sendOneGift(targetUids.toLong(), roomId, giftVo, count)
        } else {
            giftRepository.sendMulGift(targetUids, roomId, giftVo, count)
        }
    }

    /**
     * Read from the repository on each access, so it follows whichever holder the repository
     * currently keeps.
     */
    val giftList: MutableLiveData<List<GiftVo>>
        get() = giftRepository.getGiftList()

    fun getRoomEvents(): MutableLiveData<RoomEvent> {
        return roomEvents
    }

    fun refreshGiftList() {
        giftRepository.fetchGiftList()
    }

    /**
     * 礼物墙
     */
    private val giftBodyTrigger: MutableLiveData<GiftBody> = MutableLiveData()
    /**
     * loadGiftWall only sets non-null bodies, so input!! holds here; each new body starts a new
     * wall request, and switchMap stops forwarding results from the previous one.
     */
    private val giftWalls: LiveData<Resource<List<GiftWallVo>>> = LiveDataTransformations
            .switchMap<GiftBody, Resource<List<GiftWallVo>>>(giftBodyTrigger) { input: GiftBody?
                ->
                executeRequestReturnMutableLiveData(giftRepository.getUserWallGift(input!!.uid, input.orderType))
            }

    fun getGiftWalls(): LiveData<Resource<List<GiftWallVo>>> {
        return giftWalls
    }

    fun loadGiftWall(giftBody: GiftBody) {
        giftBodyTrigger.setValue(giftBody)
    }
}
