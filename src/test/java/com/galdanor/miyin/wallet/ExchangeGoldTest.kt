/*
 * Exchanges diamonds for gold starting from a wallet of 20 gold and 150 diamonds, and checks the
 * server's balances and bills after each try. The test goes from the wallet to the redeem screen,
 * which is recreated once after it loads. redeemRow picks a row, taps exchange and returns the
 * toast. Three tries follow in order: a success, a refusal by the page, and a refusal by the
 * server. The last two rely on the page still counting 150 diamonds after the first exchange. Back
 * on the wallet, the balances shown must match the server's.
 */
package com.galdanor.miyin.wallet

import android.view.View
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.user.activity.RedeemActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import server.Bill
import server.MiYinServer

/**
 * Job: exchange diamonds for gold (Me → my account → diamonds → exchange for gold: pick an option,
 * exchange); refused when the diamonds are too few (by the page, and by the server).
 */
@RunWith(RobolectricTestRunner::class)
class ExchangeGoldTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun exchangesDiamondsForGold() {
        // The arguments give 20 gold and 150.0 diamonds, the starting point for the sums checked
        // below.
        val (uid, main) = WalletSteps.logInWithWallet("13800000802", 20, 150.0)
        val walletScreen = WalletSteps.openWallet(main)
        val wallet = walletScreen.get()
        assertEquals("150.00", WalletSteps.textOf(wallet, R.id.tv_diamond_account_num, "150.00"))

        wallet.findViewById<View>(R.id.tv_diamond_account_gold).performClick()
        val redeemScreen = WalletSteps.screen(walletScreen, RedeemActivity::class.java)
        // turned sideways once loaded: the screen comes back whole
        WalletSteps.textOf(redeemScreen.get(), R.id.tv_diamond_num, "Diamonds: 150.00")
        // recreate destroys and rebuilds the activity, so the checks that follow use the new
        // instance returned by get().
        redeemScreen.recreate()
        val redeem = redeemScreen.get()
        assertEquals(redeem.getString(R.string.diamond_redeem_gold), WalletSteps.textOf(redeem, R.id.tv_center_title))
        assertEquals(redeem.getString(R.string.redeem_diamond_num, 150.0), WalletSteps.textOf(redeem, R.id.tv_diamond_num, "Diamonds: 150.00"))
        val options = WalletSteps.list(redeem, R.id.rv_redeem_gold_list, 4)
        /** Picks option [row] and redeems it: the toast shown. */
        fun redeemRow(row: Int): String? {
            WalletSteps.clickRow(options, row)
            redeem.findViewById<View>(R.id.tv_redeem_text).performClick()
            AppRunner.settle { AppRunner.toastText() != null }
            return AppRunner.toastText()
        }
        // Row 1 holds the 100-diamond option that redeemRow(1) picks.
        assertEquals("100 | 钻石 100", WalletSteps.rowTexts(options)[1])

        // 100 diamonds for 100 gold
        assertEquals("兑换金币成功！", redeemRow(1))
        MiYinServer.withState { s ->
            assertEquals(50.0, s.accounts[uid]!!.diamonds, 0.001)
            assertEquals(120L, s.accounts[uid]!!.gold)
            assertNotNull(s.bills.single { it.uid == uid && it.kind == Bill.REDEEM_GOLD })
        }

        // 500 diamonds: more than the page knows of, refused there, nothing sent
        ShadowToast.reset()
        // Row 2 asks for 500 diamonds, more than the page's 150, so the page shows its own notice
        // and sends nothing.
        assertEquals(redeem.getString(R.string.no_more_diamond), redeemRow(2))

        // 100 again: the page still counts 150, the server has 50 and refuses
        ShadowToast.reset()
        // The page still counts 150 and sends the request, but the server holds only 50, fewer
        // than 100, and refuses with its own message.
        assertEquals("钻石不足", redeemRow(1))
        MiYinServer.withState { s ->
            assertEquals(50.0, s.accounts[uid]!!.diamonds, 0.001)
            assertEquals(120L, s.accounts[uid]!!.gold)
            // Still one bill: the refused exchange wrote none and changed no balance.
            assertEquals(1, s.bills.count { it.uid == uid && it.kind == Bill.REDEEM_GOLD })
        }

        // back on the wallet: the balances after the exchange
        redeem.findViewById<View>(R.id.iv_nav_back).performClick()
        // Takes the test from the redeem screen controller back to the wallet screen.
        WalletSteps.back(redeemScreen, walletScreen)
        // The wallet now shows the server's balances after the single exchange that succeeded.
        assertEquals("50.00", WalletSteps.textOf(wallet, R.id.tv_diamond_account_num, "50.00"))
        assertEquals("120", WalletSteps.textOf(wallet, R.id.tv_gold_account_num, "120"))
    }
}
