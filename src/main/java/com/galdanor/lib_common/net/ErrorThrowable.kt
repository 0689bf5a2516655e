/*
 * Carries a numeric code and an optional detail alongside Throwable's message, so failures from
 * the server, an SDK or local code reach the UI in one form. Every constructor sets both code and
 * detail.
 */
package com.galdanor.lib_common.net

import com.galdanor.lib_common.common.ServiceResult

/**
 * A failure with a code: the server's code, an SDK's code, or [ServiceResult.ERROR_CODE] when there
 * is none. [message] is the text shown for it.
 */
class ErrorThrowable : Throwable {

    val code: Int

    /** The second text of the (message, detail, code) form; null for the other forms. */
    val detail: String?

    constructor(message: String?, code: Int) : super(message) {
        this.code = code
        this.detail = null
    }

    constructor(message: String) : this(message, ServiceResult.ERROR_CODE)

    constructor(message: String?, detail: String?, code: Int) : super(message) {
        this.code = code
        this.detail = detail
    }

    /** Wraps cause with its message; an ErrorThrowable cause keeps its code. */
    constructor(cause: Throwable?) : super(cause?.message, cause) {
        // A null cause, or one that is not an ErrorThrowable, falls back to ERROR_CODE. For
        // example, an IOException gives code 0 and keeps its own message.
        this.code = (cause as? ErrorThrowable)?.code ?: ServiceResult.ERROR_CODE
        this.detail = null
    }

    /**
     * Unlike the one-argument form, the given code wins even over a cause's own code.
     */
    constructor(code: Int, cause: Throwable?) : super(cause?.message, cause) {
        this.code = code
        this.detail = null
    }

    override fun toString(): String = "ErrorThrowable(code=$code, message=$message)"
}
