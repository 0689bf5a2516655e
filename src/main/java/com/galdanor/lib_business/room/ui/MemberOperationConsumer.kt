/*
 * Maps a ServiceResult of a chat room member onto a Resource posted to the given MutableLiveData.
 * A success posts Resource.success with the member. Anything else posts Resource.error, which
 * wraps the result's message and code and has null data.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember
import io.reactivex.functions.Consumer

internal class MemberOperationConsumer internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<ServiceResult<out ChatRoomMember>> {
    @Throws(Exception::class)
    override fun accept(serviceResult: ServiceResult<out ChatRoomMember>) {
        onResult(serviceResult)
    }

    fun onResult(result: ServiceResult<out ChatRoomMember>?) {
        if (result!!.isSuccess) {
            liveData.setValue(Resource.success(result.data))
        } else {
            // A failed result must carry a code: code!! throws on null before setValue runs.
            liveData.setValue(Resource.error(ErrorThrowable(result.message, result.code!!), null))
        }
    }

}
