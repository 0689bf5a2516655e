/*
 * Represents one step of the login or registration flow as an immutable value. It holds a Status,
 * an optional message and error, and the account or ticket data that a success carries. The
 * companion builds every state: shared constants for states with no payload, and factories for the
 * rest. Success sets msg to a fixed text, while failures carry either just a message or also an
 * ErrorThrowable.
 */
package com.galdanor.lib_business.user.vo

import com.galdanor.lib_common.net.ErrorThrowable

data class LoginState(
    val status: Status,
    val msg: String? = null,
    val throwable: ErrorThrowable? = null,

    val accountInfo: AccountInfo? = null,
    val ticketInfo: TicketInfo? = null
) {

    companion object {
        // 10000: toke过期， 10001:第一次登陆
        val TOKEN_INVALIDE = 10000
        val FIRST_LOGIN = 10001

        /**
         * Shared states with no payload; as a data class, a new LoginState(Status.LOGINING) still
         * equals this one.
         */
        val LOGINING = LoginState(Status.LOGINING)

        val THIRD_LOGIN_SUCCESS = LoginState(Status.THIRD_LOGIN_SUCCESS)

        val REGISTERING = LoginState(Status.REGISTERING)

        private var SUCCESS = "success"

        fun loginSuccess(info: AccountInfo?): LoginState {
            return LoginState(Status.LOGINED, SUCCESS, accountInfo = info)
        }

        /**
         * The throwable stays null here, so no error code is carried.
         */
        fun loginError(message: String?): LoginState {
            return LoginState(Status.FAILED, message)
        }

        fun loginError(code: Int? = 0, message: String?): LoginState {
            // The code defaults to 0, but an explicit null throws NullPointerException here.
            return LoginState(Status.FAILED, message, ErrorThrowable(message, code!!))
        }

        /**
         * A null e gives a FAILED state with a null msg and a null throwable.
         */
        fun loginError(e: Throwable?): LoginState {
            // An e that is not an ErrorThrowable is wrapped in one.
            return LoginState(Status.FAILED, e?.message, (e as? ErrorThrowable) ?: e?.let { ErrorThrowable(it) })
        }


        fun registerSuccess(info: TicketInfo?): LoginState {
            return LoginState(Status.REGISTERED, SUCCESS, ticketInfo = info)
        }

        fun registerError(message: String?): LoginState {
            // This reports REGISTER_FAIL, like the other register overloads.
            return LoginState(Status.REGISTER_FAIL, message)
        }

        fun registerError(code: Int? = 0, message: String?): LoginState {
            return LoginState(Status.REGISTER_FAIL, message, ErrorThrowable(message, code!!))
        }

        /**
         * Wraps e in a new ErrorThrowable even when it already is one, unlike loginError(e).
         */
        fun registerError(e: Throwable?): LoginState {
            return LoginState(Status.REGISTER_FAIL, e?.message, ErrorThrowable(e))
        }

        /**
         * 打印错误
         */
        fun printError(e: Throwable?): LoginState {
            return LoginState(Status.PRINT_ERROR, e?.message, ErrorThrowable(e))
        }
    }

}
