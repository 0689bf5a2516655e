/*
 * Generic callback that delivers a single result of type T, which may be null.
 */
package com.galdanor.miyin.room.listener

interface ResultCallback<T> {
    fun onResult(t: T?)
}
