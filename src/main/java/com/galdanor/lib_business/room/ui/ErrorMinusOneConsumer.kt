package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.n
import io.reactivex.functions.Consumer

/**
 * Error handler that always sends -1, the failure value used by the code consumers.
 */
internal class ErrorMinusOneConsumer internal constructor(private val liveData: n<Any>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    fun onError(e: Throwable?) {
        e?.printStackTrace()
        liveData.b(-1)
    }
}
