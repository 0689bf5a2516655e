/*
 * Checks both paths out of the launcher activity. The test server is started once for the class.
 * The launch helper first asserts that the manifest's launcher intent names SplashActivity, then
 * builds that activity from the real launcher intent. One test grants permissions and follows the
 * started intent to the login form. The other denies permissions and expects the splash to finish.
 */
package com.galdanor.miyin

import android.Manifest
import com.galdanor.miyin.others.activity.SplashActivity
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

/** The app's start: MiYinApp, then the launcher activity, as a launcher opens it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    /**
     * The assert guards the tests below: if the launcher activity changes, both fail here, before
     * anything that depends on the splash is reached.
     */
    private fun launch(): SplashActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    @Test
    fun withPermissionsGrantedTheLauncherReachesTheLoginScreen() {
        AppRunner.grantStartPermissions()
        val splash = launch()
        // Waits for the splash to start its next activity, then reads and dequeues that intent.
        AppRunner.settle { shadowOf(splash).peekNextStartedActivity() != null }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // Building the login activity from the exact intent the splash sent checks that the intent
        // is enough to set it up.
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertNotNull(login.findViewById(R.id.et_user_account))
        assertNotNull(login.findViewById(R.id.btn_user_login))
    }

    @Test
    fun withPermissionsRefusedTheSplashFinishes() {
        // Denies the three permissions before the splash is built, so its startup permission check
        // sees them refused.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = launch()
        // The condition is checked again afterwards, so the test fails if the wait ends without
        // the splash finishing.
        AppRunner.settle(1000) { splash.isFinishing }
        assertTrue(splash.isFinishing)
    }
}
