package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.functions.Consumer

/**
 * Wraps any error in a ServiceResult with code -1000, matching the type RoomInfoUpdateConsumer
 * sends.
 */
internal class RoomUpdateErrorConsumer internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    fun onError(e: Throwable?) {
        // liveData.setValue runs before the stack trace is printed, so observers hear of the failure
        // first.
        liveData.setValue(ServiceResult<String>(-1000, "更新失败"))
        e?.printStackTrace()
    }
}
