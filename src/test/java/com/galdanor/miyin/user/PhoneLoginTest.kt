/*
 * Drives the phone-and-password login end to end under Robolectric, against the test server that
 * AppRunner starts once for the class. openLogin builds the splash from the launcher intent and
 * follows the intent it starts to the login screen. logIn fills the two fields and clicks the
 * button. The single test takes one login screen through four attempts in a fixed order: server
 * down, wrong password, blank phone, right password. Each step depends on what the one before left
 * behind: the restarted server, the added account and the cleared toasts. It ends by breaking the
 * IM link and waiting for the automatic re-login.
 */
package com.galdanor.miyin.user

import android.widget.EditText
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.others.activity.SplashActivity
import com.galdanor.miyin.user.activity.LoginActivity
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.NimTestHooks
import com.netease.nimlib.sdk.StatusCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.MiYinServer

/** Job: log in with phone and password on the login screen, from the app's start to the main screen. */
@RunWith(RobolectricTestRunner::class)
class PhoneLoginTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // @BeforeClass runs this once before any test in the class, so every test here shares
            // the same server.
            AppRunner.startServer()
        }
    }

    /** Launcher → Splash (no stored account) → the login screen. */
    private fun openLogin(): LoginActivity {
        // Called before the splash is built, so the permissions are already in place when its
        // setup runs.
        AppRunner.grantStartPermissions()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Polls until the splash has queued its next activity. peek leaves the intent in the
        // queue, so nextStartedActivity can take it on the next line.
        AppRunner.settle { shadowOf(splash).peekNextStartedActivity() != null }
        val next = shadowOf(splash).nextStartedActivity
        // Only the login screen is expected, since this path starts with no stored account.
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // The login screen is built from the splash's own intent, so it gets whatever that intent
        // carries.
        return Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
    }

    private fun LoginActivity.logIn(phone: String, password: String) {
        findViewById<EditText>(R.id.et_user_account).setText(phone)
        findViewById<EditText>(R.id.et_user_password).setText(password)
        findViewById<android.view.View>(R.id.btn_user_login).performClick()
    }

    @Test
    fun phoneAndPasswordOpenTheMainScreen() {
        val login = openLogin()

        // the server out of reach: the "logging in" dialog closes with the login-failed toast
        val port = MiYinServer.port()
        MiYinServer.stop()
        login.logIn("13800000001", "secret1")
        // Waits for any toast, and the exact login-failed text is compared next.
        AppRunner.settle { AppRunner.toastText() != null }
        assertEquals(login.getString(R.string.login_fail), AppRunner.toastText())
        // getLatestDialog returns the last dialog created, here the logging-in one, which must be
        // closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        MiYinServer.start(port)
        // Set after the restart, so the property holds the public key of the server that is now
        // running.
        System.setProperty("miyin.rsa.public.key", MiYinServer.publicKeyBase64())
        // The uid is kept to match the access token checked after the successful login.
        val uid = MiYinServer.addAccount("13800000001", "secret1")

        // The old toast is cleared, or the settle below would return at once on it.
        ShadowToast.reset()
        // wrong password: the server's message shows and the login screen stays
        login.logIn("13800000001", "wrong")
        AppRunner.settle { AppRunner.toastText() != null }
        // The text comes from the server's reply rather than from app resources, so it is compared
        // as a literal.
        assertEquals("密码错误", AppRunner.toastText())
        assertNull(shadowOf(login).nextStartedActivity)
        assertTrue(!login.isFinishing)

        // empty phone: the screen's own check
        ShadowToast.reset()
        // A phone of only spaces is refused by the screen itself with no network wait, so the
        // toast is checked straight after the click without settling.
        login.logIn("  ", "secret1")
        assertEquals(login.getString(R.string.user_account_empty), AppRunner.toastText())
        assertNull(shadowOf(login).nextStartedActivity)

        // the right password: the main screen opens with its tabs, the login screen closes
        login.logIn("13800000001", "secret1")
        // This step waits on the started activity rather than on a toast, so no toast reset comes
        // before it.
        AppRunner.settle { shadowOf(login).peekNextStartedActivity() != null }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(login.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(main.findViewById<android.view.View>(R.id.main_tab_home).isSelected)
        assertTrue(NimRepository.INSTANCE.isLoggedIn())
        // withState reads the server's state: a token held for this uid shows that the login
        // issued one.
        assertTrue(MiYinServer.withState { s -> s.accessTokens.values.any { it.uid == uid } })

        // the IM connection breaks: it logs in again with the login info it keeps
        NimTestHooks.setLoginStatus(StatusCode.NET_BROKEN)
        // Both must hold before the wait ends: the SDK status is back to LOGINED and the
        // repository's own flag is set.
        AppRunner.settle { NIMClient.getStatus() == StatusCode.LOGINED && NimRepository.INSTANCE.isLoggedIn() }
        assertEquals(StatusCode.LOGINED, NIMClient.getStatus())
        assertTrue(NimRepository.INSTANCE.isLoggedIn())
    }
}
