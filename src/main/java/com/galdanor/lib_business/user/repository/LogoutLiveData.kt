/*
 * Process-wide LiveData of logout Resource values, created lazily and reached only through
 * INSTANCE because the constructor is private.
 */
package com.galdanor.lib_business.user.repository

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.vo.Resource

class LogoutLiveData private constructor() : MutableLiveData<Resource<out Any>>() {
    companion object {
        val INSTANCE: LogoutLiveData by lazy {
            LogoutLiveData()
        }
    }
}
