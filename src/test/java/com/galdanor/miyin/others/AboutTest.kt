/*
 * Logs in, opens settings and then About, and checks the version line against the installed
 * package's versionName. It then follows contact us, checks the started intent's url, builds the
 * H5 page from that intent and checks its content and title. Screens are handled as Robolectric
 * controllers, with get taken when the activity is needed.
 */
package com.galdanor.miyin.others

import android.view.View
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.others.activity.AboutActivity
import com.galdanor.miyin.others.activity.H5Activity
import com.galdanor.miyin.user.AccountSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.MiYinServer

/** Job: About (settings → about): the version, and "contact us" opening the server's contact page. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheContactPage() {
        val main = OthersSteps.logIn("13800004401", "Curious").get()
        val settings = AccountSteps.openSettings(main)
        settings.findViewById<View>(R.id.tv_setting_about).performClick()
        val about = OthersSteps.nextController(settings, AboutActivity::class.java).get()
        val version = about.packageManager.getPackageInfo(about.packageName, 0).versionName
        // The expected text is R.string.version formatted with versionName, so the check holds
        // whatever the version is.
        assertEquals(about.getString(R.string.version, version), about.findViewById<TextView>(R.id.tv_about_version).text.toString())

        about.findViewById<View>(R.id.tv_contact_us).performClick()
        val intent = OthersSteps.nextIntent(about, H5Activity::class.java)
        // The url extra must be the server's base URL plus helper/contact.html.
        assertEquals(MiYinServer.baseUrl() + "helper/contact.html", OthersSteps.extra(intent, "url"))
        // The page is built from the started intent because Robolectric records started activities
        // without launching them.
        val page = Robolectric.buildActivity(H5Activity::class.java, intent).setup().get()
        // The text returned by loadPage must contain the feedback hint, and the page's title must
        // read Contact us.
        assertTrue(OthersSteps.loadPage(page).contains("Settings → Feedback"))
        assertEquals("Contact us", page.findViewById<TextView>(R.id.tv_center_title).text.toString())
    }
}
