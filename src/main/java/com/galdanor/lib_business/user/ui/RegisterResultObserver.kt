/*
 * Passes the reset-password response through unchanged, using setValue, so it must be called on
 * the main thread.
 */
package com.galdanor.lib_business.user.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.functions.Consumer

class RegisterResultObserver constructor(
    private val resultLiveData: MutableLiveData<ServiceResult<Any>>
) : Consumer<ServiceResult<Any>> {

    override fun accept(t: ServiceResult<Any>?) {
        resultLiveData.value = t
    }
}
