/*
 * ViewModel that keeps the given UserRepository and declares no other members.
 */
package com.galdanor.lib_business.user.ui

import android.arch.lifecycle.ViewModel
import com.galdanor.lib_business.user.repository.UserRepository

class AuthUserViewModel constructor(private val userRepository: UserRepository) : ViewModel() {

}
