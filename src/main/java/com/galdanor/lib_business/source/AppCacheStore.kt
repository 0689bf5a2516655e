/*
 * Keeps three strings in preferences through PreferencesUtils: face JSON, splash JSON and a splash
 * page path, each under its own key, with static setters and getters on the companion.
 */
package com.galdanor.lib_business.source

import cn.velrovo.utilscore.util.PreferencesUtils

class AppCacheStore {
    companion object {
        private const val SPLASH_JSON_STRING = "SPLASH_JSON_STRING"

        private const val SPLASH_PAGE = "SPLASH_PAGE"

        private const val FACE_JSON_STRING = "FACE_JSON_STRING"

        fun setFaceJson(json:String) {
            PreferencesUtils.putString(FACE_JSON_STRING, json)
        }

        fun getFaceJson():String {
            // Reads fall back to an empty string when nothing was saved under the key, and each
            // setter overwrites the previous value; the splash getters follow the same rule.
            return PreferencesUtils.getString(FACE_JSON_STRING, "")
        }

        fun setSplashJson(json:String) {
            PreferencesUtils.putString(SPLASH_JSON_STRING, json)
        }

        fun getSplashJson():String {
            return PreferencesUtils.getString(SPLASH_JSON_STRING, "")
        }

        fun setSplashPage(path:String) {
            PreferencesUtils.putString(SPLASH_PAGE, path)
        }

        fun getSplashPage(): String {
            return PreferencesUtils.getString(SPLASH_PAGE, "")
        }
    }
}
