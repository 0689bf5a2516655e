/*
 * Signs up a new phone account from the launcher onward and checks what the server recorded. The
 * companion holds helpers that RegisterErrorsTest imports. openRegister walks splash, then login,
 * then register. sendCode and register fill in the form. codeInput and sendButton reach into
 * EditTextCountDownView by child position. The test waits for the server to record the SMS code
 * and checks that the send button is disabled during the count-down. It then submits the code and
 * checks the new account's password, its init flag, its access token and the selected home tab on
 * the main screen.
 */
package com.galdanor.miyin.user

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.others.activity.SplashActivity
import com.galdanor.miyin.user.activity.LoginActivity
import com.galdanor.miyin.user.activity.RegisterActivity
import com.galdanor.miyin.user.widget.EditTextCountDownView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.MiYinServer

/** Job: sign up with phone, SMS code and password, from the login screen's "Sign up" to the main screen. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }

        /** Launcher → Splash (no stored account) → login screen → "Sign up" → the register screen. */
        fun openRegister(): RegisterActivity {
            AppRunner.grantStartPermissions()
            val app = RuntimeEnvironment.getApplication()
            val splash = Robolectric.buildActivity(SplashActivity::class.java,
                app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
            AppRunner.settle { shadowOf(splash).peekNextStartedActivity() != null }
            // The controller is kept, not only the activity, so the login screen can be paused and
            // stopped further down.
            val loginScreen = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
            val login = loginScreen.get()
            login.findViewById<View>(R.id.btn_user_go_register).performClick()
            // Taken with no settle, since the click starts the register screen at once.
            val next = shadowOf(login).nextStartedActivity
            // Moves the login screen through pause and stop, so it is not left resumed behind the
            // register screen.
            loginScreen.pause().stop() // covered by the register screen
            assertEquals(RegisterActivity::class.java.name, next.component!!.className)
            return Robolectric.buildActivity(RegisterActivity::class.java, next).setup().get()
        }

        /** Types the phone, ticks the agreement and taps "send code" on the SMS field. */
        fun RegisterActivity.sendCode(phone: String) {
            findViewById<EditText>(R.id.et_user_phone).setText(phone)
            // The agreement box is ticked before the tap, as the send step expects.
            findViewById<CheckBox>(R.id.cb_register_select).isChecked = true
            sendButton(findViewById(R.id.etcd_register_sms)).performClick()
        }

        fun RegisterActivity.register(code: String, password: String) {
            codeInput(findViewById(R.id.etcd_register_sms)).setText(code)
            findViewById<EditText>(R.id.et_user_register_pwd).setText(password)
            findViewById<View>(R.id.btn_user_register).performClick()
        }

        /**
         * Depends on the layout order: the code input is the first child of the view.
         */
        fun codeInput(field: EditTextCountDownView) = field.getChildAt(0) as EditText
        /**
         * The send button is the last child, found from childCount whatever the number of children
         * before it.
         */
        fun sendButton(field: EditTextCountDownView) = field.getChildAt(field.childCount - 1) as TextView
    }

    @Test
    fun phoneCodeAndPasswordMakeAnAccountAndOpenTheMainScreen() {
        val phone = "13900000001"
        val register = openRegister()
        register.sendCode(phone)
        AppRunner.settle { MiYinServer.lastSmsCode(phone, 1) != null }
        val code = MiYinServer.lastSmsCode(phone, 1)
        assertNotNull(code)
        // Waits for the button to turn disabled, so the start of the count-down is actually seen.
        AppRunner.settle { !sendButton(register.findViewById(R.id.etcd_register_sms)).isEnabled }
        assertFalse(sendButton(register.findViewById(R.id.etcd_register_sms)).isEnabled) // counting down

        // code was asserted non-null just above, so !! only unwraps it.
        register.register(code!!, "newpass1")
        AppRunner.settle { shadowOf(register).peekNextStartedActivity() != null }
        val next = shadowOf(register).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(register.isFinishing)
        val account = MiYinServer.accountByPhone(phone)
        assertNotNull(account)
        // The server's record holds exactly the password that was typed.
        assertEquals("newpass1", account!!.password)
        assertTrue(account.initialized) // user/init after the sign-up
        assertTrue(MiYinServer.withState { s -> s.accessTokens.values.any { it.uid == account.uid } })
        // The main screen is built from the register screen's intent to check its first tab.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(main.findViewById<View>(R.id.main_tab_home).isSelected)
    }
}
