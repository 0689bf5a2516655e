/*
 * A serializable ticket string paired with its expiry, both defaulting to empty strings.
 */
package com.galdanor.lib_business.user.vo

import java.io.Serializable

data class Ticket(var ticket: String = "",
                  val expires_in: String = ""
) : Serializable { //expires_in 过期时间
}
