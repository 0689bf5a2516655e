/*
 * Publishes registerError on the login state for failures that are not ErrorThrowable.
 */
package com.galdanor.lib_business.user.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.user.vo.LoginState
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.functions.Consumer

class RegisterLoginErrorObserver constructor(private val accountState: MutableLiveData<LoginState>) : Consumer<Throwable> {

    override fun accept(t: Throwable?) {
        // The failed-register branch in RegisterViewModel.login posts its own registerError before
        // raising an ErrorThrowable, so that case is not reported twice.
        if (t !is ErrorThrowable) {
            accountState.value = LoginState.registerError(t)
        }
    }
}
