/*
 * Checks that logging out from settings clears the session on both the server and the device. The
 * test logs in by phone and records the access token and the stored account rows. It then presses
 * log out and waits for the login screen. On the server, the token and the account's tickets must
 * be gone. On the device, the database rows, UserInfoCache, the IM login and the stored TicketInfo
 * preference must all be empty.
 */
package com.galdanor.miyin.user

import android.view.View
import cn.velrovo.utilscore.util.PreferencesUtils
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.lib_business.source.MiYinDatabase
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.vo.TicketInfo
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.user.activity.LoginActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors
import server.MiYinServer

/** Job: log out from the settings (Me tab → settings → log out). */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // The server is started once for the class.
            AppRunner.startServer()
        }
    }

    @Test
    fun logoutRevokesTheTokenClearsTheAccountAndShowsTheLoginScreen() {
        val uid = MiYinServer.addAccount("13800000011", "secret11")
        val main = AccountSteps.logInWithPhone("13800000011", "secret11")
        // The token is kept so the server can be checked for it after logout.
        val token = UserInfoCache.instance.accountInfo!!.accessToken
        // Before logout, the server maps this token to the account.
        assertTrue(MiYinServer.withState { s -> s.accessTokens[token]?.uid == uid })
        val db = MiYinDatabase.getDatabase(RuntimeEnvironment.getApplication())
        // The query runs on its own thread and blocks for the count; each call makes a new
        // executor.
        val stored = { Executors.newSingleThreadExecutor().submit<Int> { db.userRelationDao().getAccounts().size }.get() }
        // Login stored exactly one account.
        assertEquals(1, stored())

        val settings = AccountSteps.openSettings(main)
        settings.findViewById<View>(R.id.btn_logout).performClick()
        // The login screen is started from the main screen, not from settings.
        AccountSteps.next(main, LoginActivity::class.java)
        assertTrue(settings.isFinishing)
        // Both the settings screen and the main screen close.
        assertTrue(main.isFinishing)

        // the server revoked the token and its tickets
        assertFalse(MiYinServer.withState { s -> s.accessTokens.containsKey(token) })
        // No ticket on the server still belongs to this account.
        assertFalse(MiYinServer.withState { s -> s.tickets.values.any { it.uid == uid } })
        // the account, the ticket and the caches are gone on the device
        AppRunner.settle { stored() == 0 }
        // The stored account is removed asynchronously, so this waits for the count to reach zero.
        assertEquals(0, stored())
        assertNull(UserInfoCache.instance.accountInfo)
        assertNull(UserInfoCache.instance.ticketInfo)
        assertFalse(NimRepository.INSTANCE.isLoggedIn())
        // A missing preference reads as "{}", which must also parse to an empty ticket list.
        val ticketInfo = Gson().fromJson(PreferencesUtils.getString("TicketInfo", "{}"), TicketInfo::class.java)
        assertTrue(ticketInfo.tickets.isEmpty())
    }
}
