/*
 * Replaces each U+2063 code point in a string with "?" and returns an empty string for empty
 * input. The backslash escape in INVISIBLE_CHAR is read by the regex engine, so the character
 * class matches the code point itself. Example: "a", U+2063, "b" becomes "a?b".
 */
package com.galdanor.lib_common.utils

import android.text.TextUtils

//空白字符自动替换
class InvisibleChars {

    companion object {
        private val INVISIBLE_CHAR = "\\u2063"
        private val LEADING_PATTERN = "^[$INVISIBLE_CHAR]"
        private var pattern = "[$INVISIBLE_CHAR]"

        private fun getSafePattern(): String {
            return if (TextUtils.isEmpty(pattern)) "" else pattern
        }

        fun replaceInvisibleChars(text: String): String {
            if (TextUtils.isEmpty(text)) {
                return ""
            }
            var destStr: String? = null
            destStr = text.replace(Regex(getSafePattern()), "?")

            return destStr
        }
    }

}
