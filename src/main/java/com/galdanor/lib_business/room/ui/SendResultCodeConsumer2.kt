/*
 * Reduces each string ServiceResult to an Int on the given MutableLiveData: the code passed to the
 * constructor for a present, successful result, else -1. For example, built with 5, a failure
 * posts -1.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.functions.Consumer

internal class SendResultCodeConsumer2 internal constructor(private val liveData: MutableLiveData<Any>, private val code: Int) : Consumer<ServiceResult<String>> {
    @Throws(Exception::class)
    override fun accept(serviceResult: ServiceResult<String>) {
        onResult(serviceResult)
    }

    fun onResult(result: ServiceResult<String>?) {
        liveData.setValue(if (result != null && result!!.isSuccess) code else -1)
    }
}
