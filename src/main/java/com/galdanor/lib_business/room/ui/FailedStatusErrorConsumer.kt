package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.n
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import io.reactivex.functions.Consumer

/**
 * Same behaviour as FailedStatusConsumer: only Status.FAILED, no details.
 */
internal class FailedStatusErrorConsumer internal constructor(private val liveData: n<Any>) : Consumer<Throwable> {
    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        onError(throwable)
    }

    fun onError(e: Throwable?) {
        e?.printStackTrace()
        liveData.b(Resource(Status.FAILED))
    }

}
