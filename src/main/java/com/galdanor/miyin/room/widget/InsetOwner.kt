/*
 * Declares a single method through which an owner reports its top inset as an integer.
 */
package com.galdanor.miyin.room.widget

interface InsetOwner {
    fun getInsetTop(): Int
}
