/*
 * Checks password reset through an SMS code, followed by login with the new password. The test
 * drives the screen lifecycles through Robolectric controllers. Login is paused and stopped while
 * the reset screen covers it. Once the reset is done, the reset screen is destroyed and login is
 * brought back. The code field and send button are taken with RegisterTest's helpers, and the code
 * itself is read from the server.
 */
package com.galdanor.miyin.user

import android.view.View
import android.widget.EditText
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.others.activity.SplashActivity
import com.galdanor.miyin.user.RegisterTest.Companion.codeInput
import com.galdanor.miyin.user.RegisterTest.Companion.sendButton
import com.galdanor.miyin.user.activity.ForgetPwdActivity
import com.galdanor.miyin.user.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.MiYinServer

/** Job: reset a forgotten password with an SMS code, then log in with the new one and reach the main screen. */
@RunWith(RobolectricTestRunner::class)
class ForgetPasswordTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // The server is started once for the class.
            AppRunner.startServer()
        }
    }

    @Test
    fun aResetPasswordLogsIn() {
        val phone = "13700000001"
        // The account starts with the old password, which the reset must replace.
        MiYinServer.addAccount(phone, "oldpass1")
        // Permissions are granted first so the splash screen moves on to login.
        AppRunner.grantStartPermissions()
        val app = RuntimeEnvironment.getApplication()
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        AppRunner.settle { shadowOf(splash).peekNextStartedActivity() != null }
        // The controller is kept so the login screen's lifecycle can be driven later.
        val loginScreen = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        val login = loginScreen.get()

        login.findViewById<View>(R.id.btn_user_forget_pwd).performClick()
        // The forget-password screen is started synchronously by the click, so no settle is
        // needed.
        val next = shadowOf(login).nextStartedActivity
        assertEquals(ForgetPwdActivity::class.java.name, next.component!!.className)
        loginScreen.pause().stop() // covered by the reset screen
        val forgetScreen = Robolectric.buildActivity(ForgetPwdActivity::class.java, next).setup()
        val forget = forgetScreen.get()

        forget.findViewById<EditText>(R.id.et_forget_pwd_phone).setText(phone)
        // The send button is found inside the SMS widget with RegisterTest's helper.
        sendButton(forget.findViewById(R.id.etcd_forget_pwd_sms)).performClick()
        // This waits for the server to record a code for this phone.
        AppRunner.settle { MiYinServer.lastSmsCode(phone, 2) != null }
        val code = MiYinServer.lastSmsCode(phone, 2)
        assertNotNull(code)

        // Clearing earlier toasts means the toast checked below can only come from the reset.
        ShadowToast.reset()
        codeInput(forget.findViewById(R.id.etcd_forget_pwd_sms)).setText(code)
        forget.findViewById<EditText>(R.id.et_forget_pwd_new).setText("newpass2")
        // The code, new password and phone are all sent with the reset.
        forget.findViewById<View>(R.id.btn_forget_pwd_reset).performClick()
        AppRunner.settle { forget.isFinishing }
        assertTrue(forget.isFinishing)
        assertEquals(forget.getString(R.string.reset_pwd_success), AppRunner.toastText())
        // The server now stores the new password.
        assertEquals("newpass2", MiYinServer.accountByPhone(phone)!!.password)

        // back on the login screen: the new password opens the main screen
        forgetScreen.pause().stop().destroy()
        // With the reset screen gone, login comes back to the front.
        loginScreen.restart().resume()
        login.findViewById<EditText>(R.id.et_user_account).setText(phone)
        login.findViewById<EditText>(R.id.et_user_password).setText("newpass2")
        login.findViewById<View>(R.id.btn_user_login).performClick()
        AppRunner.settle { shadowOf(login).peekNextStartedActivity() != null }
        // The new password reaches the main screen.
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // Login finishes itself once the main screen has started.
        assertTrue(login.isFinishing)
    }
}
