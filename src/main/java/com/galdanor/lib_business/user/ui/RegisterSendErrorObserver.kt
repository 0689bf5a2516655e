/*
 * Reports a failed SMS code request as a ServiceResult with code 0, the throwable's message and an
 * empty Any as data.
 */
package com.galdanor.lib_business.user.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.functions.Consumer

class RegisterSendErrorObserver constructor(
    private val resultLiveData: MutableLiveData<ServiceResult<Any>>
) : Consumer<Throwable> {

    override fun accept(t: Throwable?) {
        resultLiveData.value = ServiceResult(0, t?.message, Any())
    }
}
