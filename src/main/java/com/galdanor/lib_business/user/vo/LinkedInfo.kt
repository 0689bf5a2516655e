/*
 * A mutable holder of four nullable strings and two flags that default to false, with no logic of
 * its own.
 */
package com.galdanor.lib_business.user.vo

data class LinkedInfo(
    var channel: String? = null,
    var roomUid: String? = null,
    var uid: String? = null,
    var type: String? = null,
    var isNewUser: Boolean = false,
    var isImLogin: Boolean = false
)
