/*
 * Sends custom chat room queue messages through the NIM repository for room view models. Each send
 * method builds a RoomQueueMsgAttachment on an IO scheduler thread and wraps it in a custom
 * message for the cached room's id. It then passes the message to
 * nimRepository.sendChatRoomMessage with false as the second argument and subscribes without
 * handlers. The room, user and message caches are taken from singletons at construction, so every
 * instance reads the same cached room and current user.
 */
package com.galdanor.lib_business.room.ui

import com.galdanor.lib_business.BaseViewModel
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.lib_business.room.attachment.BaseMsgAttachment
import com.galdanor.lib_business.room.attachment.RoomQueueMsgAttachment
import com.galdanor.lib_business.room.source.RoomRepository
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.room.source.local.RoomMessageCache
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers

/**
 * 房间式 ViewModel 助手类
 */
open class RoomViewModelAttachment : BaseViewModel {

    private val roomRepository: RoomRepository
    private val nimRepository: NimRepository
    protected val roomInfoCache: RoomInfoCache
    protected val userInfoCache: UserInfoCache
    protected val roomLocalStore: RoomMessageCache

    constructor(roomRepository: RoomRepository,
                nimRepository: NimRepository) : super() {
        this.roomRepository = roomRepository
        this.nimRepository = nimRepository
        this.roomInfoCache = RoomInfoCache.INSTANCE
        this.userInfoCache = UserInfoCache.instance
        this.roomLocalStore = RoomMessageCache.INSTANCE
    }

    /**
     * 仅发送上麦消息
     */
    fun sendMicPositionMessage(uid: Long?, micPosition: Int) {
        // A null uid skips everything, and a micPosition of Int.MIN_VALUE also returns without
        // sending.
        uid?.let {
            if (micPosition == Int.MIN_VALUE)
                return
            // Before sending, the message is dropped unless the target uid is not in the room
            // queue, or the current user is the room owner or already on mic. For example, if an
            // ordinary off-mic user targets a uid that is already queued, nothing is sent.
            Flowable.create(FlowableOnSubscribe<ChatRoomMessage> { e ->
                val attachment = RoomQueueMsgAttachment(BaseMsgAttachment.getRoomQueueFirstMsgType(), BaseMsgAttachment.getRoomQueueInviteMsgType())
                attachment.uid = uid
                attachment.micPosition = micPosition
                // The room is read when the Flowable is subscribed, on the IO thread, so it
                // reflects the cache at that moment. With no cached room, the id passed is null.
                val vo = roomInfoCache.room
                e.onNext(ChatRoomMessageBuilder.createChatRoomCustomMessage(
                        vo?.roomId?.toString(),
                        attachment))
            }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .filter(Predicate<ChatRoomMessage> { roomInfoCache.isInQueueId(uid).not() || roomInfoCache.isRoomOwnerId(userInfoCache.currentUid) || roomInfoCache.isOnMicId(userInfoCache.currentUid) })
                    .flatMap(Function<ChatRoomMessage, Flowable<*>> { message -> nimRepository.sendChatRoomMessage(message, false) })
                    .subscribe()
        }
    }

    /**
     * 发送队列消息
     */
    fun sendQueueMessage(uid: Long?, position: Int) {
        // Unlike the mic position method, this has no uid check and no filter. A null uid goes
        // into the attachment as is, and the message is sent whatever the queue or mic state.
        Flowable.create(FlowableOnSubscribe<ChatRoomMessage> { e ->
            val attachment = RoomQueueMsgAttachment(BaseMsgAttachment.getRoomQueueFirstMsgType(), BaseMsgAttachment.getRoomQueueKickMsgType())
            attachment.uid = uid
            val vo = roomInfoCache.room
            e.onNext(ChatRoomMessageBuilder.createChatRoomCustomMessage(
                    vo?.roomId?.toString(),
                    attachment))
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .flatMap(Function<ChatRoomMessage, Flowable<*>> { message -> nimRepository.sendChatRoomMessage(message, false) })
                .subscribe()
    }

}
