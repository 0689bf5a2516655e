/*
 * Adapts a Kotlin lambda into an RxJava Function from Any to nullable Any, returning whatever the
 * lambda returns.
 */
package com.galdanor.lib_business.room.ui

import io.reactivex.functions.Function

class FunctionMapper : Function<Any, Any?> {
    private val function: (p: Any) -> Any?

    constructor(function: (p: Any) -> Any?) {
        this.function = function
    }

    override fun apply(t: Any): Any? {
        return function.invoke(t)
    }
}
