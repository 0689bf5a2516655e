package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.im.api.ChatRoomManager
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.functions.Consumer

/**
 * Rx result handler for a kick-out call; uid names the member removed from the local chat room
 * list on success.
 */
internal class KickOutResultConsumer internal constructor(private val liveData: MutableLiveData<Any>, private val uid: Long) : Consumer<ServiceResult<Void>> {
    @Throws(Exception::class)
    override fun accept(serviceResult: ServiceResult<Void>) {
        onResult(serviceResult)
    }

    fun onResult(result: ServiceResult<Void>?) {
        // Success and failure both reach liveData.setValue, so observers get exactly one Resource per
        // result.
        if (result!!.isSuccess) {
            liveData.setValue(Resource.success(result.data))
            // Local member removal runs after liveData.setValue, so observers see success before the
            // member list changes.
            ChatRoomManager.instance.removeMember(null, uid.toString())
        } else {
            // Server message and code are kept as they are, so the UI can show the server's
            // reason.
            liveData.setValue(Resource.error(ErrorThrowable(result.message, result.code!!), null))
        }
    }

}
