/*
 * Sets true on the given MutableLiveData when the string ServiceResult is present and successful,
 * and false otherwise. The result's data is not read.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.functions.Consumer

internal class SuccessFlagConsumer2 internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<ServiceResult<String>> {
    @Throws(Exception::class)
    override fun accept(serviceResult: ServiceResult<String>) {
        onResult(serviceResult)
    }

    fun onResult(result: ServiceResult<String>?) {
        liveData.setValue(result != null && result!!.isSuccess)
    }
}
