package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.n
import io.reactivex.functions.Consumer

/**
 * Error handler that always sends -1, the same value a failed result gives.
 */
internal class ErrorCodeConsumer internal constructor(private val liveData: n<Any>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    fun onError(e: Throwable?) {
        e?.printStackTrace()
        liveData.b(-1)
    }
}
