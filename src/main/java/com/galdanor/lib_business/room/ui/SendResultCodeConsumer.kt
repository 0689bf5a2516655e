/*
 * Posts the code given at construction when the ServiceResult is present and successful, and -1
 * otherwise. For example, when built with 3, a success posts 3 and a failure or null posts -1.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.functions.Consumer

internal class SendResultCodeConsumer internal constructor(private val liveData: MutableLiveData<Any>, private val code: Int) : Consumer<ServiceResult<String>> {
    @Throws(Exception::class)
    override fun accept(serviceResult: ServiceResult<String>) {
        onResult(serviceResult)
    }

    fun onResult(result: ServiceResult<String>?) {
        liveData.setValue(if (result != null && result!!.isSuccess) code else -1)
    }
}
