/*
 * Accepts a ServiceResult of a chat room message and does nothing with it. A subscriber can use it
 * to consume results from a stream with no side effects.
 */
package com.galdanor.lib_business.room.ui

import com.galdanor.lib_common.common.ServiceResult
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import io.reactivex.functions.Consumer

internal object IgnoreResultConsumer : Consumer<ServiceResult<out ChatRoomMessage>> {
    @Throws(Exception::class)
    override fun accept(serviceResult: ServiceResult<out ChatRoomMessage>) {
        onResult(serviceResult)
    }

    fun onResult(result: ServiceResult<out ChatRoomMessage>?) {
    }
}
