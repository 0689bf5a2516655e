package com.galdanor.miyin.user

import com.galdanor.lib_business.user.vo.User

/**
 * The id shown for a user (User.memberId: the pretty number when there is one, else the MiYin
 * number), for the profile screens that ask for it as getMemberId().
 */
fun User.getMemberId(): String? = memberId
