/*
 * Last stage of sending a chat room message. It takes the fetched member list and appends it to
 * the member list it was given. Each member's own extension entry goes into a map, which becomes
 * both the local and the remote extension of the message. The message is then sent on the io
 * scheduler.
 */
package com.galdanor.lib_business.im.repository

import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import com.netease.nimlib.sdk.NIMChatRoomSDK
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

internal class SendChatRoomMessageMapper internal constructor(private val members: ArrayList<ChatRoomMember>, private val chatRoomMessage: ChatRoomMessage, private val resend: Boolean) : Function<ServiceResult<List<ChatRoomMember>>, Flowable<ServiceResult<ChatRoomMessage>>> {

    override fun apply(result: ServiceResult<List<ChatRoomMember>>): Flowable<ServiceResult<ChatRoomMessage>> {
        // A failed fetch, or one with null data, becomes a stream error with the fetch's message
        // and code, and nothing is sent.
        if (!result.isSuccess || result.data == null) {
            return Flowable.error(ErrorThrowable(result.message, result.code!!))
        }
        members.addAll(result.data!!)
        val extension = HashMap<String, Any?>(members.size)
        for (i in members.indices) {
            // Only the entry keyed by the member's own account is copied. For example, member "a"
            // with extension {a: x, b: y} adds only a → x.
            if (members[i].extension != null && members[i].extension!![members[i].account] != null) {
                extension.put(members[i].account, members[i].extension!![members[i].account])
            }
        }
        chatRoomMessage.localExtension = extension
        chatRoomMessage.remoteExtension = extension

        return Flowable.create<ServiceResult<ChatRoomMessage>>({ emitter ->
            NIMClient.syncRequest(NIMChatRoomSDK.getChatRoomService().sendMessage(
                    chatRoomMessage, resend)).let {
                // The sent message object is emitted whatever the SDK code; callers must check the
                // result code for failure.
                emitter.onNext(ServiceResult(it.code, it.exception?.message, chatRoomMessage))
                emitter.onComplete()
            }

        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())

    }
}
