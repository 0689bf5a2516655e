/*
 * Handles a stream error by printing its stack trace and posting Resource.error to the given
 * MutableLiveData. That error carries a fixed message, code 0 and null data.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.functions.Consumer

internal class OperationFailConsumer internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    fun onError(e: Throwable?) {
        e?.printStackTrace()
        liveData.setValue(Resource.error(ErrorThrowable("操作失败", 0), null))
    }

}
