package com.galdanor.lib_business.user.ui

import android.arch.lifecycle.ViewModel

/**
 * 申请认证
 */
class AuthViewModel : ViewModel() {

}
