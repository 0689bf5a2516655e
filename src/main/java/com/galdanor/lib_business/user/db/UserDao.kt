/*
 * Declares lookup of a user by uid, saving users, and clearing them.
 */
package com.galdanor.lib_business.user.db

import com.galdanor.lib_business.user.vo.User

interface UserDao {
    fun getUser(uid: Long): User?

    fun saveUser(user: User)

    fun clearUsers()
}
