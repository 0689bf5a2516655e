/*
 * LiveData of User with a private constructor; its lazily created INSTANCE is private to the
 * class.
 */
package com.galdanor.lib_business.user.repository

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.user.vo.User

class UserLiveData private constructor() : MutableLiveData<User>() {
    companion object {
        private val INSTANCE: UserLiveData by lazy { UserLiveData() }
    }
}
