/*
 * On any stream error, prints its stack trace and posts -1 to the given MutableLiveData, so
 * observers receive an Int instead of the error.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import io.reactivex.functions.Consumer

internal class ErrorCodeConsumer internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    fun onError(e: Throwable?) {
        e?.printStackTrace()
        liveData.setValue(-1)
    }
}
