/*
 * A serializable ticket list with its issue type, both defaulting to empty.
 */
package com.galdanor.lib_business.user.vo

import java.io.Serializable
import java.util.ArrayList

data class TicketInfo(val issue_type: String = "",
                      var tickets: List<Ticket> = ArrayList()) : Serializable
