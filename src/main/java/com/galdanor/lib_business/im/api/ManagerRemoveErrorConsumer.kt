/*
 * Error consumer for ChatRoomManager's member-entered fetch; casts the value to Throwable and
 * prints its stack trace.
 */
package com.galdanor.lib_business.im.api

import io.reactivex.functions.Consumer

object ManagerRemoveErrorConsumer : Consumer<Any> {
    @Throws(Exception::class)
    override fun accept(o: Any) {
        logError(o as Throwable)
    }


    private fun logError(throwable: Throwable?) {
        throwable!!.printStackTrace()
    }
}
