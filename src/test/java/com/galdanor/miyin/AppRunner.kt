/*
 * Test helpers that start the local server replacement and write its address, public key, upload
 * host and image URL into system properties. They also grant the start permissions and drive the
 * main looper. startServer has to run before the app reads those properties. settle then runs
 * queued main-thread work while other threads answer.
 */
package com.galdanor.miyin

import android.Manifest
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.MiYinServer

/**
 * Test and start helper: points the app at the backend replacement on a loopback port (the settings
 * the app reads in MiYinApp and KeyCenter) and runs the main looper until the app's background work
 * has answered.
 */
object AppRunner {
    /** Starts the server replacement in this class loader and points the app's settings at it. */
    fun startServer(): String {
        val url = MiYinServer.start(0)
        System.setProperty("miyin.api.url", url)
        System.setProperty("miyin.rsa.public.key", MiYinServer.publicKeyBase64())
        // Qiniu uploads go to the server's form upload, the uploaded pictures come back from it
        System.setProperty("miyin.upload.host", "127.0.0.1:" + MiYinServer.port())
        // A picture key appended to this URL asks the server's file path for that key.
        System.setProperty("miyin.image.url", url + server.ProfileEndpoints.FILE_PATH + "?key=")
        return url
    }

    fun grantStartPermissions() {
        // Granted on the shadow application, so permission checks pass without a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** Idles the main looper until [done] holds or [timeoutMs] passes (network calls run on other threads). */
    fun settle(timeoutMs: Long = 5000, done: () -> Boolean = { false }) {
        // Repeats idle, check and a 20 ms sleep. With the default done it always waits out the
        // whole timeout, and a timeout of 0 still idles once.
        val end = System.currentTimeMillis() + timeoutMs
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /**
     * The text of the latest toast shown: ShadowToast's own, or, for a toast with a view of its own
     * (the app's ToastUtils), the text of that view's `toast_text`.
     */
    fun toastText(): String? {
        // Null when no toast has been shown.
        val toast = ShadowToast.getLatestToast() ?: return null
        return ShadowToast.getTextOfLatestToast()
            ?: toast.view?.findViewById<TextView>(cn.velrovo.utilscore.R.id.toast_text)?.text?.toString()
    }
}
