/*
 * Checks WeChat login from the login screen. First, with no test account, the not-installed notice
 * shows and the screen stays. Then a ShareSDK test account is set, for which no account exists on
 * the server, so the server creates one. The sign-in also carries a unionid extra. The last checks
 * find the new account by its openId, confirm it kept that unionid, and confirm it is the app's
 * current user and holds an access token.
 */
package com.galdanor.miyin.user

import android.view.View
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.lib_business.user.cache.UserInfoCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.MiYinServer

/** Job: log in with WeChat on the login screen (ShareSDK sign-in, then account/third/login). */
@RunWith(RobolectricTestRunner::class)
class WechatLoginTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun wechatSignInLogsInAndOpensTheMainScreen() {
        val login = AccountSteps.openLogin()
        val wx = login.findViewById<View>(R.id.iv_user_wx_login)

        // WeChat is not available here: the notice shows and the login screen stays
        wx.performClick()
        // Only a toast is awaited, because with no WeChat sign-in nothing reaches the server.
        AppRunner.settle(1000) { AppRunner.toastText() != null }
        assertEquals(login.getString(R.string.no_intsall_third_notice), AppRunner.toastText())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)

        // signed in to WeChat: the server makes an account for the openId and the main screen opens
        ShareSDK.setTestAccount(Wechat.NAME, "wx-open-1", "wx-token", "Wei", "", mapOf("unionid" to "wx-union-1"))
        // The same view is clicked again, now with a sign-in available.
        wx.performClick()
        val main = AccountSteps.next(login, MainActivity::class.java)
        assertTrue(login.isFinishing)
        assertTrue(main.findViewById<View>(R.id.main_tab_home).isSelected)
        // The account is looked up by the openId given to ShareSDK above.
        val account = MiYinServer.withState { s -> s.accountByOpenId(1, "wx-open-1") }
        assertNotNull(account)
        assertEquals("wx-union-1", account!!.unionId)
        // currentUid equal to the new account's uid shows the app switched to the account the
        // server made.
        assertEquals(account.uid, UserInfoCache.instance.currentUid)
        assertTrue(MiYinServer.withState { s -> s.accessTokens.values.any { it.uid == account.uid } })
    }
}
