/*
 * True only for non-null strings of exactly eleven digits.
 */
package com.galdanor.lib_common.utils

open class PhoneUtils {

    companion object {

        fun isPhoneNumber(value: String?): Boolean {
            return value != null && Regex("\\d{11}").matches(value)
        }

    }
}
