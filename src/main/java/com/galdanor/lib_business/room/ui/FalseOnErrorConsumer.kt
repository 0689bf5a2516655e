/*
 * Reports a stream error as false on the given MutableLiveData after printing its stack trace.
 * Observers never receive the Throwable.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import io.reactivex.functions.Consumer

internal class FalseOnErrorConsumer internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    fun onError(e: Throwable?) {
        e?.printStackTrace()
        liveData.setValue(false)
    }
}
