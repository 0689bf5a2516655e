/*
 * Drives the gold recharge through the app's real screens against the MiYinServer that is started
 * once for the class, and checks both what the screens show and the server's state after each
 * step. The first charge runs with no PayTask test result set, which the test expects to end as an
 * unpaid answer. The second runs after setTestResult has supplied a paid answer. The @After hook
 * clears that answer so it cannot carry over into other tests.
 */
package com.galdanor.miyin.wallet

import com.alipay.sdk.app.PayTask
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.user.activity.WaitingChargeResultActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.Bill
import server.MiYinServer

/**
 * Job: recharge gold (Me → my account → gold page: pick an option, pay with Alipay). An unpaid
 * payment credits nothing; a paid one is credited when the payment service's notice reaches the server.
 */
@RunWith(RobolectricTestRunner::class)
class RechargeTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @After
    fun clearPayment() {
        PayTask.clearTestResult()
    }

    @Test
    fun rechargesGoldOnlyWhenPaid() {
        // The account starts with 5 gold and 0 diamonds; 5 is the baseline for the later 305 (5 +
        // 300 from the chosen option).
        val (uid, main) = WalletSteps.logInWithWallet("13800000801", 5, 0.0)
        val walletScreen = WalletSteps.openWallet(main)
        val wallet = walletScreen.get()
        // Passing "5" as the expected text makes textOf wait until the wallet has loaded the
        // balance before reading it.
        assertEquals("5", WalletSteps.textOf(wallet, R.id.tv_gold_account_num, "5"))

        // the charge options from the server; the second one (30 yuan for 300 gold) chosen
        val items = WalletSteps.list(wallet, R.id.rv_gold_account_items, 6)
        // rowTexts joins each row's visible texts with " | ", so the first option reads gold
        // first, then price.
        assertEquals("60金币 | ￥6", WalletSteps.rowTexts(items)[0])
        WalletSteps.clickRow(items, 1)

        // Alipay answers unpaid (the user left): nothing credited, the order stays unpaid
        wallet.findViewById<android.view.View>(R.id.tv_gold_account_charge).performClick()
        // The assertion after the wait is what fails the test if the cancel toast never appears.
        AppRunner.settle { AppRunner.toastText() == wallet.getString(R.string.charge_cancel) }
        assertEquals(wallet.getString(R.string.charge_cancel), AppRunner.toastText())
        // A null result means the unpaid answer started no screen, so the waiting screen opens
        // only after a paid answer.
        assertNull(shadowOf(wallet).peekNextStartedActivity())
        MiYinServer.withState { s ->
            assertEquals(5L, s.accounts[uid]!!.gold)
            // The unpaid attempt still left one order on the server, marked unpaid below.
            assertEquals(1, s.chargeOrders.size)
            assertFalse(s.chargeOrders.values.first().paid)
            assertTrue(s.bills.none { it.kind == Bill.CHARGE })
        }

        // paid: Alipay's notice credits the order; the waiting screen opens, the balance follows
        ShadowToast.reset()
        // This answer makes the next click on the charge button count as paid.
        PayTask.setTestResult("9000", "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\"}}", "")
        wallet.findViewById<android.view.View>(R.id.tv_gold_account_charge).performClick()
        // screen waits for the waiting activity to be started, checks its class and pauses and
        // stops the wallet's controller.
        val waitingScreen = WalletSteps.screen(walletScreen, WaitingChargeResultActivity::class.java)
        val waiting = waitingScreen.get()
        assertEquals(wallet.getString(R.string.waiting_charge), WalletSteps.textOf(waiting, R.id.tv_waiting_charge))
        // The server has already credited the order by the time the waiting screen is read: 5 +
        // 300 = 305.
        MiYinServer.withState { s ->
            assertEquals(305L, s.accounts[uid]!!.gold)
            // This expects the orders in creation order: the first (unpaid) order stays false and
            // the second becomes true.
            assertEquals(listOf(false, true), s.chargeOrders.values.map { o -> o.paid })
            val bill = s.bills.single { it.kind == Bill.CHARGE && it.uid == uid }
            assertEquals(300L, bill.item.get("goldNum").asLong)
        }

        // back on the wallet: the new balance
        waiting.findViewById<android.view.View>(R.id.iv_back).performClick()
        // back destroys the waiting screen and restarts and resumes the wallet, matching the pause
        // and stop done by screen.
        WalletSteps.back(waitingScreen, walletScreen)
        // The wallet must show the new balance after it resumes; the expected "305" makes textOf
        // wait for the refresh.
        assertEquals("305", WalletSteps.textOf(wallet, R.id.tv_gold_account_num, "305"))
    }
}
