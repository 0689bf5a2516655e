/*
 * Checks QQ login from the login screen in two passes over the same button. In the first pass no
 * QQ test account is set, so the not-installed notice shows and the screen stays. In the second
 * pass ShareSDK is given a test account whose openId matches an account already stored on the
 * server. AccountSteps supplies the login screen and the wait for the next activity. The last
 * checks show that the existing account was reused and no second one was made.
 */
package com.galdanor.miyin.user

import android.view.View
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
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

/** Job: log in with QQ on the login screen (ShareSDK sign-in, then account/third/login). */
@RunWith(RobolectricTestRunner::class)
class QqLoginTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun qqSignInLogsInTheKnownAccount() {
        // an account that logged in with QQ before
        val uid = MiYinServer.withState { s -> s.newAccount().apply { openIds[2] = "qq-open-1" }.uid }
        val login = AccountSteps.openLogin()
        val qq = login.findViewById<View>(R.id.iv_user_qq_login)

        // QQ is not available here: the notice shows and the login screen stays
        qq.performClick()
        // Only a toast is awaited here, because with no QQ sign-in set nothing is sent to the
        // server.
        AppRunner.settle(1000) { AppRunner.toastText() != null }
        assertEquals(login.getString(R.string.no_intsall_third_notice), AppRunner.toastText())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)

        // signed in to QQ: the same account logs in, the main screen opens
        ShareSDK.setTestAccount(QQ.NAME, "qq-open-1", "qq-token", "Q", "")
        qq.performClick()
        val main = AccountSteps.next(login, MainActivity::class.java)
        assertTrue(login.isFinishing)
        assertNotNull(main)
        // currentUid equal to the pre-made uid shows the app switched to that account.
        assertEquals(uid, UserInfoCache.instance.currentUid)
        // One account on the server means the login matched the openId and made no new account.
        assertEquals(1, MiYinServer.withState { s -> s.accounts.size })
        assertTrue(MiYinServer.withState { s -> s.accessTokens.values.any { it.uid == uid } })
    }
}
