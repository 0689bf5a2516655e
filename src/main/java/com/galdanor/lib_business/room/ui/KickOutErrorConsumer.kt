/*
 * On a stream error, prints its stack trace and posts Resource.error with a fixed message, code
 * -1000 and null data to the given MutableLiveData. The local member list is left as it was.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.functions.Consumer

internal class KickOutErrorConsumer internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    fun onError(e: Throwable?) {
        e?.printStackTrace()
        liveData.setValue(Resource.error(ErrorThrowable("踢出房间失败", -1000), null))
    }
}
