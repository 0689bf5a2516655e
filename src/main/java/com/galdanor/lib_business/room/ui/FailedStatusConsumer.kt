/*
 * Handles a stream error by printing its stack trace and then posting a Resource built from
 * Status.FAILED alone to the given MutableLiveData. Observers see the status, not the Throwable.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import io.reactivex.functions.Consumer

internal class FailedStatusConsumer internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    fun onError(e: Throwable?) {
        e?.printStackTrace()
        liveData.setValue(Resource<Any>(Status.FAILED))
    }
}
