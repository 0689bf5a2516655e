/*
 * Sets a test upgrade, logs in through the login screen and checks that the upgrade dialog shows
 * over the main screen and not over login, then cycles the four tabs checking that only the
 * selected tab shows its page. The dialog is read through Robolectric's latest alert dialog, so a
 * null before log-in proves none was shown over the login screen. The closing check shows the home
 * list survives the tab switches.
 */
package com.galdanor.miyin.home

import android.app.AlertDialog
import android.view.View
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.user.AccountSteps
import com.tencent.bugly.beta.Beta
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** Job: the main screen, its four tabs, and the upgrade prompt (Bugly/Beta) shown over it only. */
@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun upgradePromptOverTheMainScreenAndTabSwitching() {
        // The version and text set here are what the dialog's title and message must show below.
        Beta.setTestUpgrade("2.0.1", "更流畅的语音房")
        HomeSteps.ownerWithRoom(1, "主播01")
        val login = AccountSteps.openLogin()
        // not over the login screen
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // The login screen is filled with this account's phone and password, and the button is
        // clicked as a user would.
        server.MiYinServer.addAccount("13800000002", "secret2")
        login.findViewById<android.widget.EditText>(R.id.et_user_account).setText("13800000002")
        login.findViewById<android.widget.EditText>(R.id.et_user_password).setText("secret2")
        login.findViewById<View>(R.id.btn_user_login).performClick()
        val main = AccountSteps.next(login, com.galdanor.miyin.home.activity.MainActivity::class.java)
        // The dialog comes after the main screen opens, so the test waits for it.
        AppRunner.settle { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("发现新版本 2.0.1", org.robolectric.Shadows.shadowOf(dialog).title.toString())
        assertEquals("更流畅的语音房", org.robolectric.Shadows.shadowOf(dialog).message.toString())
        // The negative button dismisses the prompt, which must then not be showing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppRunner.settle(100)
        assertFalse(dialog.isShowing)

        // home first, its room list loaded
        AppRunner.settle { HomeSteps.roomTitles(main).isNotEmpty() }
        assertEquals(listOf("主播01的房间"), HomeSteps.roomTitles(main))
        assertTrue(main.findViewById<View>(R.id.main_tab_home).isSelected)

        // Each tab maps to a view found only on its page; that view must be shown exactly when its
        // tab is selected.
        val pages = mapOf(R.id.main_tab_home to R.id.swipe_refresh, R.id.main_tab_discover to R.id.tv_rank_start,
            R.id.main_tab_msg to R.id.message_list_empty_hint, R.id.main_tab_me to R.id.tv_me_nick)
        // The order ends on home, which leaves home selected for the closing check.
        for (tab in listOf(R.id.main_tab_discover, R.id.main_tab_msg, R.id.main_tab_me, R.id.main_tab_home)) {
            HomeSteps.tab(main, tab)
            for ((t, page) in pages) {
                assertEquals(t == tab, main.findViewById<View>(t).isSelected)
                // ?.isShown == true counts a page not yet inflated (null from findViewById) as not
                // shown.
                assertEquals(t == tab, main.findViewById<View>(page)?.isShown == true)
            }
        }
        // back on home, the list is the one loaded before
        assertEquals(listOf("主播01的房间"), HomeSteps.roomTitles(main))
    }
}
