/*
 * Holds an answer's code, message and payload, with isSuccess as the single test of success. Its
 * factory methods build the local failure results under ERROR_CODE.
 */
package com.galdanor.lib_common.common

/**
 * The server's answer envelope, `{"code": .., "message": .., "data": ..}` (parsed by Gson through
 * Retrofit), also built locally for failures that never reach the server. A result is a success
 * when its code is [SUCCESS]; local failures carry [ERROR_CODE].
 */
class ServiceResult<T> @JvmOverloads constructor(
        val code: Int? = null,
        val message: String? = null,
        val data: T? = null
) {

    /**
     * A null code, from a body without one, is not a success; only exactly 200 is.
     */
    val isSuccess: Boolean
        get() = code == SUCCESS

    /**
     * Prints data through its own toString.
     */
    override fun toString(): String = "ServiceResult(code=$code, message=$message, data=$data)"

    /**
     * Every factory leaves data null, and T is inferred at the call site.
     */
    companion object {

        /** Code of a successful answer. */
        const val SUCCESS = 200

        /**
         * Code of a failure that has no code of its own from the server: a stream or network
         * error, a server 500 mapped by the view models, a request not sent for bad parameters.
         */
        const val ERROR_CODE = 0

        /** A request that was not sent because a parameter (uid, ticket, ...) was missing. */
        @JvmStatic
        fun <T> paramError(): ServiceResult<T> = ServiceResult(ERROR_CODE, "参数错误")

        /** A request that failed before an answer arrived. */
        @JvmStatic
        fun <T> failure(): ServiceResult<T> = ServiceResult(ERROR_CODE, "请求失败")

        /** The server could not be reached. */
        @JvmStatic
        fun <T> networkErrorResult(): ServiceResult<T> = ServiceResult(ERROR_CODE, "网络连接失败")

        /** A failure with the given message (usually the exception's). */
        @JvmStatic
        fun <T> errorResult(message: String?): ServiceResult<T> = ServiceResult(ERROR_CODE, message)
    }
}
