/*
 * Shared navigation steps for the account tests, built on Robolectric. next() is the core: it
 * takes the activity the current screen started and builds it from that same intent. openLogin,
 * logInWithPhone and openSettings chain through next() to walk launcher → splash → login → main →
 * Me tab → settings. Each step hands back the screen it reached for the following step.
 */
package com.galdanor.miyin.user

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.others.activity.SettingActivity
import com.galdanor.miyin.others.activity.SplashActivity
import com.galdanor.miyin.user.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The steps a user takes to reach the account screens (log in, the Me tab, settings), shared by the account tests. */
internal object AccountSteps {

    /** The screen [from] opens next (waits for it), started from its intent. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // The screen is started after async work, so this waits until a start is recorded.
        AppRunner.settle { shadowOf(from).peekNextStartedActivity() != null }
        // Unlike peek, nextStartedActivity removes the intent from the queue, so the same start is
        // not used twice.
        val intent = shadowOf(from).nextStartedActivity
        // A missing intent fails here too, because its class name is then null.
        assertEquals(cls.name, intent?.component?.className)
        // setup() runs create, start and resume, so the returned screen is ready to use.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Launcher → Splash (no stored account) → the login screen. */
    fun openLogin(): LoginActivity {
        // Permissions are granted first so the splash screen goes on to login without asking.
        AppRunner.grantStartPermissions()
        val app = RuntimeEnvironment.getApplication()
        // This fails at once if the app has no launcher intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // With no stored account, the splash screen starts the login screen.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        return next(splash, LoginActivity::class.java)
    }

    /** Logs in on the login screen with phone and password; answers the main screen it opens. */
    fun logInWithPhone(phone: String, password: String): MainActivity {
        val login = openLogin()
        login.findViewById<EditText>(R.id.et_user_account).setText(phone)
        login.findViewById<EditText>(R.id.et_user_password).setText(password)
        login.findViewById<View>(R.id.btn_user_login).performClick()
        return next(login, MainActivity::class.java)
    }

    /** Main screen → Me tab → settings. */
    fun openSettings(main: MainActivity): SettingActivity {
        main.findViewById<View>(R.id.main_tab_me).performClick()
        // There is no condition to wait on here; the fixed settle gives the Me tab time to show
        // its content before me_setting is looked up.
        AppRunner.settle(500)
        main.findViewById<View>(R.id.me_setting).performClick()
        return next(main, SettingActivity::class.java)
    }
}
