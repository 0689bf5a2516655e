/*
 * Guards the idle list and its bookkeeping with the list's own monitor. create runs outside that
 * monitor when a borrow finds no idle object, and inside it when fill tops the pool up.
 */
package com.galdanor.lib_common.utils

import android.os.SystemClock
import java.util.LinkedList

/**
 * A pool of reusable objects made by [create]. [borrowObject] hands out an idle object or a new
 * one; [returnObject] (or [release]) gives it back. The idle count is kept between [minIdle] and
 * [maxIdle]: [initPool] fills the pool to minIdle, returns beyond maxIdle are dropped, and at most
 * every [validationInterval] ms a borrow or return tops the pool up to minIdle again.
 * Subclasses call [initPool] from their own init block, once their fields are set. After [dispose]
 * the pool keeps nothing: borrows create new objects and returns are dropped.
 */
abstract class ObjectPool<T> @JvmOverloads constructor(
        private val minIdle: Int = 2,
        private val maxIdle: Int = 10,
        private val validationInterval: Long = 0L
) {

    /**
     * Borrows take from the front and returns go to the back; the list is also the lock for every
     * state change.
     */
    private val idle = LinkedList<T>()
    /**
     * Holds the uptimeMillis of the last top-up. With the default interval of 0, every borrow and
     * every return tops up.
     */
    private var lastValidation = 0L
    private var disposed = false

    abstract fun create(): T

    /** Fills the pool with minIdle new objects. */
    fun initPool() {
        synchronized(idle) {
            disposed = false
            fill()
            lastValidation = SystemClock.uptimeMillis()
        }
    }

    open fun borrowObject(): T {
        synchronized(idle) {
            validate()
            if (idle.isNotEmpty()) {
                return idle.removeFirst()
            }
        }
        // Created outside the lock, so a slow create does not hold up concurrent returns.
        return create()
    }

    open fun returnObject(t: T) {
        synchronized(idle) {
            // Null, duplicate, over-limit and post-dispose returns are all dropped. Example: with
            // maxIdle 10 and 10 idle objects, the eleventh return is discarded.
            if (disposed || t == null || idle.size >= maxIdle || idle.contains(t)) {
                return
            }
            idle.addLast(t)
            validate()
        }
    }

    /** The same as [returnObject]. */
    fun release(t: T) {
        returnObject(t)
    }

    /** Drops every idle object; the pool stays usable (see the class comment). */
    open fun dispose() {
        synchronized(idle) {
            disposed = true
            idle.clear()
        }
    }

    private fun validate() {
        val now = SystemClock.uptimeMillis()
        if (disposed || now - lastValidation < validationInterval) {
            return
        }
        lastValidation = now
        fill()
    }

    private fun fill() {
        while (idle.size < minIdle) {
            // A null from create ends the top-up early instead of storing null.
            val t = create() ?: return
            idle.addLast(t)
        }
    }
}
