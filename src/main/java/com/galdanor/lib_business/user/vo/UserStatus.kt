/*
 * Wraps a user-related outcome as a Status plus an optional error or user. The private constructor
 * forces creation through the companion factories, so each status carries only its matching field.
 */
package com.galdanor.lib_business.user.vo

import com.galdanor.lib_common.net.ErrorThrowable

data class UserStatus private constructor(val status: Status, val throwable: ErrorThrowable? = null, val user: User? = null) {

    enum class Status {
        /**
         * 跳转去完善信息界面
         */
        NEED_COMPLETE_INFO,
        /**
         * 获取用户信息失败
         */
        FAIL,

        /**
         * 更新user
         */
        UPDATE,

        /**
         * 退出登录
         */
        LOGIN_OUT,

        /**
         * 直接打印错误日志
         */
        PRINT_ERROR,
    }

    companion object {
        /**
         * Shared instances carrying neither a user nor an error.
         */
        val NEED_COMPLETE_INFO = UserStatus(Status.NEED_COMPLETE_INFO)
        val LOGIN_OUT = UserStatus(Status.LOGIN_OUT)

        fun success(user: User?): UserStatus {
            return UserStatus(Status.UPDATE, null, user)
        }

        fun error(msg: String?, code: Int?): UserStatus {
            // code must be non-null, since the !! throws NullPointerException before any status is
            // built.
            return UserStatus(Status.FAIL, throwable = ErrorThrowable(msg, code!!))
        }

        fun error(msg: String?): UserStatus {
            // Without a code, the error is recorded with code 0.
            return UserStatus(Status.FAIL, throwable = ErrorThrowable(msg, 0))
        }

        fun error(throwable: ErrorThrowable?): UserStatus {
            return UserStatus(Status.FAIL, throwable = throwable)
        }

        fun printError(e: Throwable?): UserStatus {
            // Wraps any Throwable so a PRINT_ERROR status still exposes it as an ErrorThrowable.
            return UserStatus(Status.PRINT_ERROR, throwable = ErrorThrowable(e))
        }
    }
}
