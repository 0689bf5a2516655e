/*
 * Holds one process-wide UtilsCore instance, and a Builder fills in its settings. get() returns
 * the instance and init(app) makes a Builder bound to it. The setters only collect values inside
 * the builder, and build() copies all of them into the instance in one step. Until build() runs,
 * reading context throws UninitializedPropertyAccessException. A second init/build overwrites
 * every value, and any setter not called that time sets its field back to the builder's empty
 * default.
 */
package cn.velrovo.utilscore

import android.app.Application
import android.content.Context

/**
 * Process-wide settings of the utilscore library: the application context and the values the app
 * passes once at start through the builder
 * `UtilsCore.get().init(app).setAppName(..).setChannel(..).setDebug(..).setLogTag(..).build()`.
 * Before build() the strings are empty and debug is off; the context is only set by build().
 */
class UtilsCore private constructor() {

    lateinit var context: Context
        private set

    var appName: String = ""
        private set

    var channel: String = ""
        private set

    /** Tag of every line LogUtils writes; logging is off while it is empty (see LogConfig). */
    var logTag: String = ""
        private set

    private var debug: Boolean = false

    fun isDebug(): Boolean = debug

    fun init(application: Application): Builder = Builder(this, application)

    class Builder internal constructor(private val core: UtilsCore, private val application: Application) {
        private var appName = ""
        private var channel = ""
        private var debug = false
        private var logTag = ""

        fun setAppName(appName: String): Builder = apply { this.appName = appName }

        fun setChannel(channel: String): Builder = apply { this.channel = channel }

        fun setDebug(debug: Boolean): Builder = apply { this.debug = debug }

        fun setLogTag(logTag: String): Builder = apply { this.logTag = logTag }

        fun build(): UtilsCore {
            // applicationContext lets the long-lived singleton hold the application rather than an
            // activity's context; the elvis falls back to the Application itself if that call
            // returns null.
            core.context = application.applicationContext ?: application
            core.appName = appName
            core.channel = channel
            core.debug = debug
            core.logTag = logTag
            return core
        }
    }

    companion object {
        /**
         * Created eagerly when the companion is initialised, so get() never returns null.
         */
        private val instance = UtilsCore()

        @JvmStatic
        fun get(): UtilsCore = instance
    }
}
