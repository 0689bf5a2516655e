/*
 * Handles a stream error by printing its stack trace and posting -1 to the given MutableLiveData.
 * The Throwable itself is not passed on.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import io.reactivex.functions.Consumer

internal class ErrorMinusOneConsumer internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    fun onError(e: Throwable?) {
        e?.printStackTrace()
        liveData.setValue(-1)
    }
}
