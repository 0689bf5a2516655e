/*
 * Process-wide LiveData of LoginState, created lazily once and reached only through INSTANCE
 * because the constructor is private.
 */
package com.galdanor.lib_business.user.repository

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.user.vo.LoginState

class RegisterLiveData private constructor() : MutableLiveData<LoginState>() {
    companion object {
        val INSTANCE: RegisterLiveData by lazy {
            RegisterLiveData()
        }
    }
}
