/*
 * Reports a failed bind-phone check as a ServiceResult with code 0 and the throwable's message, so
 * callers see no exception.
 */
package com.galdanor.lib_business.user.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.functions.Consumer

class RegisterCheckErrorObserver constructor(
    private val resultLiveData: MutableLiveData<ServiceResult<Any>>
) : Consumer<Throwable> {

    override fun accept(t: Throwable?) {
        resultLiveData.value = ServiceResult(0, t?.message)
    }
}
