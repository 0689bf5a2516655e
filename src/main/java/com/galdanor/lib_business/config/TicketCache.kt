/*
 * Persists login data through PreferencesUtils. Ticket info is stored with only its first ticket
 * kept and that ticket's token encoded, while the LoginInfo object is stored as given.
 */
package com.galdanor.lib_business.config

import cn.velrovo.utilscore.util.PreferencesUtils
import com.galdanor.lib_business.user.vo.Ticket
import com.galdanor.lib_business.user.vo.TicketInfo
import com.netease.nimlib.sdk.auth.LoginInfo

class TicketCache {

    companion object {

        private val ticketInfoKey = "TicketInfo"
        private val accountInfoKey = "AccountInfo"
        private val loginInfoKey = "LoginInfo"

        /**
         * Tickets after the first are dropped. An empty list stores a TicketInfo with no tickets,
         * and a null token is stored as an empty string.
         */
        fun cacheTicketInfo(ticketInfo: TicketInfo) {
            val tickets: ArrayList<Ticket> = arrayListOf()
            if (ticketInfo.tickets.isNotEmpty()) {
                tickets.add(Ticket(encodeToken(ticketInfo.tickets[0].ticket) ?: "", ticketInfo.tickets[0].expires_in))
            }
            PreferencesUtils.put(ticketInfoKey, TicketInfo(ticketInfo.issue_type, tickets))
        }

        fun cacheLoginInfo(loginInfo: LoginInfo) {
            PreferencesUtils.put(loginInfoKey, loginInfo)
        }

        // First char is shifted left by one bit, every other char is bit-inverted
        private fun encodeToken(token: String?): String? {
            // For the token "AB", 'A' (65) shifted gives 130, and 'B' (66) inverted gives -67,
            // whose low 16 bits make the char 0xFFBD. An empty token yields an empty string.
            token?.let {
                val tokenChar = token.toCharArray()
                val encodeChar = CharArray(tokenChar.size)
                for (index in tokenChar.indices) {
                    encodeChar[index] = if (index == 0) (tokenChar[index].toInt() shl 1).toChar() else tokenChar[index].toInt().inv().toChar()
                }
                return String(encodeChar)
            }
            return null
        }
    }
}
