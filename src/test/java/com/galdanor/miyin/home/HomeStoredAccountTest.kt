/*
 * Recreates a restart with a stored account: a user logs in, the in-memory account and the IM
 * session are cleared, another room is opened, then the splash is launched and the test waits
 * until it starts the main screen. The list must show both rooms, so it can only come from a
 * home/hot request made after the cleared state. The wait loop drives the main looper by hand
 * because the splash's work runs on a delay.
 */
package com.galdanor.miyin.home

import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.others.activity.SplashActivity
import com.galdanor.miyin.user.AccountSteps
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper
import java.time.Duration

/**
 * The home list on a start with a stored account: the main screen is opened by the splash (not
 * by the login screen), and the list waits for the stored account's log-in before asking home/hot.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class HomeStoredAccountTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun theHomeListLoadsOnceTheStoredAccountIsLoggedIn() {
        HomeSteps.ownerWithRoom(71, "主播71")
        // This log-in leaves the account stored for the splash to reuse; its uid and screen are
        // not needed.
        HomeSteps.logIn(72)

        // a new process: no account in memory, the IM not logged in
        UserInfoCache.instance.accountInfo = null
        UserInfoCache.instance.ticketInfo = null
        UserInfoCache.instance.currentUid = null
        NimRepository.INSTANCE.logout()
        // Room 73 is opened after the reset, so it can appear only if the list is asked for after
        // the splash has run.
        HomeSteps.ownerWithRoom(73, "主播73")

        val app = RuntimeEnvironment.getApplication()
        // Built with the launcher intent, as the app would be started; setup runs create, start
        // and resume.
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // A ten-second wall-clock limit; each turn advances the looper by 100 ms and sleeps 20 ms
        // so work on other threads can post back.
        val end = System.currentTimeMillis() + 10000
        while (shadowOf(splash).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        val main = AccountSteps.next(splash, MainActivity::class.java)
        AppRunner.settle { HomeSteps.roomTitles(main).size == 2 }
        // Both rooms are empty, and the list shows them in the order they were opened.
        assertEquals(listOf("主播71的房间", "主播73的房间"), HomeSteps.roomTitles(main))
    }
}
