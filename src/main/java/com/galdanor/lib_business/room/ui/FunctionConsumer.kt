/*
 * Adapts a Kotlin lambda into an RxJava Consumer of Any, calling the lambda with each item it
 * accepts.
 */
package com.galdanor.lib_business.room.ui

import io.reactivex.functions.Consumer

class FunctionConsumer : Consumer<Any> {
    private val function: (p: Any) -> Unit

    constructor(function: (p: Any) -> Unit) {
        this.function = function
    }

    override fun accept(t: Any) {
        function.invoke(t)
    }
}
