/*
 * Wraps a value of type T with a Status, an optional ErrorThrowable and a page number, so callers
 * can handle loading, success and failure in one type. The FACTORY companion builds each state.
 * loading and success keep page at its default of 1, and successWithPage carries the caller's
 * page. error sets FAILED with the throwable and keeps any partial data.
 */
package com.galdanor.lib_business.vo

import com.galdanor.lib_common.net.ErrorThrowable

data class Resource<T>(
    val status: Status,
    val data: T? = null,
    val throwable: ErrorThrowable? = null,
    val page: Int? = 1
) {

    companion object FACTORY {
        
        fun <T> loading(data: T?): Resource<T> {
            return Resource(
                Status.LOADING,
                data
            )
        }

        fun <T> success(data: T?): Resource<T> {
            return Resource(
                Status.SUCCESS,
                data
            )
        }

        fun <T> successWithPage(data: T?, page: Int?): Resource<T> {
            return Resource(
                Status.SUCCESS,
                data, page = page
            )
        }

        fun <T> error(throwable: ErrorThrowable?, data: T?, page: Int? = 1): Resource<T> {
            return Resource(
                Status.FAILED,
                data,
                throwable = throwable,
                page = page
            )
        }

    }
}
