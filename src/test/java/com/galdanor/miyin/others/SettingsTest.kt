/*
 * Logs a new account in, opens settings from the main screen, and checks three items on the one
 * SettingActivity in order: the update check, clearing the cache, and the user agreement. Results
 * are read through AppRunner.toastText. Each wait names the exact toast it expects, so a toast
 * left over from an earlier step cannot satisfy it. The agreement page is built as its own
 * H5Activity from the intent that settings fired. Its loaded HTML and title bar are then checked.
 */
package com.galdanor.miyin.others

import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.others.activity.H5Activity
import com.galdanor.miyin.others.activity.SettingActivity
import com.galdanor.miyin.user.AccountSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.MiYinServer
import java.io.File

/** Job: the settings (Me → settings): update check, clear cache, the user agreement page. (Bind phone: user.BindPhoneTest; logout: user.LogoutTest.) */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun updateCheckClearCacheAndTheAgreementPage() {
        val main = OthersSteps.logIn("13800004001", "Setter").get()
        val settings: SettingActivity = AccountSteps.openSettings(main)

        // update check: the upgrade service has no newer version
        settings.findViewById<View>(R.id.tv_setting_update).performClick()
        AppRunner.settle { AppRunner.toastText() != null }
        // The expected toast is the app's fixed message for when the upgrade service has no newer
        // version.
        assertEquals("当前已是最新版本", AppRunner.toastText())

        // clear cache: the image cache on disk is emptied
        val app = RuntimeEnvironment.getApplication()
        // A file is written into Glide's photo cache directory so that clearing has something
        // visible to remove. Without it, the later assertFalse(cached.exists()) would pass whether
        // or not the cache was cleared.
        val cached = File(Glide.getPhotoCacheDir(app), "picture.0").apply { writeText("cached picture") }
        settings.findViewById<View>(R.id.tv_setting_clear_cache).performClick()
        // The wait names this toast because the update-check toast may still be the latest one.
        AppRunner.settle { AppRunner.toastText() == "Cache cleared" }
        assertEquals("Cache cleared", AppRunner.toastText())
        assertFalse(cached.exists())

        // the user agreement: the server's page in the page screen, titled by the page
        settings.findViewById<View>(R.id.tv_setting_register_info).performClick()
        val intent = OthersSteps.nextIntent(settings, H5Activity::class.java)
        assertEquals(MiYinServer.baseUrl() + "helper/protocol.html", OthersSteps.extra(intent, "url"))
        // Robolectric records startActivity without launching anything. So the page screen is
        // built here from the captured intent to inspect what it shows.
        val page = Robolectric.buildActivity(H5Activity::class.java, intent).setup().get()
        val html = OthersSteps.loadPage(page)
        assertTrue(html.contains("treat other users with respect"))
        assertEquals("User agreement", page.findViewById<TextView>(R.id.tv_center_title).text.toString())
        // The right nav button stays hidden on the agreement page. The invite page in WebPageTest
        // shows it as a share button.
        assertEquals(View.GONE, page.findViewById<View>(R.id.iv_nav_right).visibility)
    }
}
