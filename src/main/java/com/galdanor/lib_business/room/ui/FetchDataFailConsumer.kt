/*
 * On a stream error, prints its stack trace and posts Resource.error to the given MutableLiveData.
 * That Resource holds an ErrorThrowable with a fixed message and code 0, and its data is null.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.functions.Consumer

internal class FetchDataFailConsumer internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    fun onError(e: Throwable?) {
        e?.printStackTrace()
        liveData.setValue(Resource.error(ErrorThrowable("获取数据失败", 0), null))
    }

}
