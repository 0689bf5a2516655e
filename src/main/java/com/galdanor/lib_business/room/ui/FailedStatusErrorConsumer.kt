/*
 * On any stream error, prints the stack trace and then posts a Resource created with Status.FAILED
 * to the given MutableLiveData. The error object never reaches observers.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import io.reactivex.functions.Consumer

internal class FailedStatusErrorConsumer internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    fun onError(e: Throwable?) {
        e?.printStackTrace()
        liveData.setValue(Resource<Any>(Status.FAILED))
    }

}
