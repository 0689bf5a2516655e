/*
 * RxJava error consumer that prints each throwable's stack trace; null prints nothing.
 */
package com.galdanor.lib_business.room.ui

import io.reactivex.functions.Consumer

object ThrowableStackPrinter : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        logError(e)
    }

    fun logError(e: Throwable?) {
        e?.printStackTrace()
    }
}
