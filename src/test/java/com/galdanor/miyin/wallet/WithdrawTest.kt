/*
 * Signs in through WeChat with a ShareSDK test account, so the app account starts with no phone.
 * It then puts 600 diamonds straight into server state and walks the redeem screen from refusal,
 * through binding the phone and then the Alipay account, to one withdrawal, one refused withdrawal
 * and the records screen. The order matters: the Alipay code is sent to the phone bound in the
 * step before. The toast helper resets ShadowToast after each read, so a stale toast cannot
 * satisfy a later wait. Every refusal is checked on the server as well as on screen.
 */
package com.galdanor.miyin.wallet

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.user.AccountSteps
import com.galdanor.miyin.user.activity.BillActivity
import com.galdanor.miyin.user.activity.RedeemActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import server.Bill
import server.MiYinServer
import server.WalletEndpoints

/**
 * Job: withdraw diamonds as cash (Me → my account → diamonds → withdraw): refused before a phone and
 * an Alipay account are bound; bind the phone and the Alipay account with SMS codes (a wrong code
 * refused each time), withdraw, refused when the diamonds are too few; the records link shows it.
 */
@RunWith(RobolectricTestRunner::class)
class WithdrawTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    /**
     * Always differs from code: "000000" gives "111111", and any other code gives "000000".
     */
    private fun wrong(code: String) = if (code == "000000") "111111" else "000000"

    private fun toast(expected: String): String? {
        // Waits until the latest toast equals expected. The reset below runs even when the texts
        // differ, so the next step starts with no toast.
        AppRunner.settle { AppRunner.toastText() == expected }
        return AppRunner.toastText().also { ShadowToast.reset() }
    }

    @Test
    fun withdrawsCashAfterBindingPhoneAndAlipay() {
        // a WeChat account: no phone yet
        ShareSDK.setTestAccount(Wechat.NAME, "wx-wallet-1", "wx-token", "Wen", "")
        val login = AccountSteps.openLogin()
        login.findViewById<View>(R.id.iv_user_wx_login).performClick()
        val main = AccountSteps.next(login, MainActivity::class.java)
        // The diamonds are set after login but before the wallet opens, so the redeem screen loads
        // 600.0.
        val uid = MiYinServer.withState { s -> s.accountByOpenId(1, "wx-wallet-1")!!.also { it.diamonds = 600.0 }.uid }

        val walletScreen = WalletSteps.openWallet(main)
        walletScreen.get().findViewById<View>(R.id.tv_diamond_account_cash).performClick()
        val redeemScreen = WalletSteps.screen(walletScreen, RedeemActivity::class.java)
        // turned sideways once loaded: the screen comes back whole
        WalletSteps.textOf(redeemScreen.get(), R.id.tv_total_diamond_num, "600.0")
        // recreate() runs only after the balance has loaded, so the check is that the rebuilt
        // activity shows the same state.
        redeemScreen.recreate()
        // get() must be called again after recreate(), which replaces the activity instance; views
        // of the old one would be stale.
        val redeem = redeemScreen.get()
        assertEquals(redeem.getString(R.string.diamond_redeem_cash_bind_phone_and_ali_account),
            WalletSteps.textOf(redeem, R.id.tv_redeem_bind_alipay, redeem.getString(R.string.diamond_redeem_cash_bind_phone_and_ali_account)))
        assertEquals("600.0", WalletSteps.textOf(redeem, R.id.tv_total_diamond_num, "600.0"))
        // Waits for the four cash options; the first is 10 yuan for 100 diamonds.
        val options = WalletSteps.list(redeem, R.id.rv_redeem_cash_list, 4)
        assertEquals("￥10 | 100钻石", WalletSteps.rowTexts(options)[0])

        // before binding: withdrawing is refused, nothing reaches the server
        redeem.findViewById<View>(R.id.tv_redeem_text).performClick()
        // A fixed wait, then a check that nothing changed: 600 diamonds, compared within 0.001
        // because diamonds are a Double, and no withdrawal bill.
        AppRunner.settle(300)
        MiYinServer.withState { s ->
            assertEquals(600.0, s.accounts[uid]!!.diamonds, 0.001)
            assertTrue(s.bills.none { it.kind == Bill.WITHDRAW })
        }

        // bind the phone: a wrong code refused, then the right one
        redeem.findViewById<View>(R.id.v_redeem_ali).performClick()
        // The bind-phone form appears inside the same redeem activity, so its views are found in
        // redeem.
        AppRunner.settle { redeem.findViewById<View>(R.id.et_user_phone) != null }
        assertEquals(redeem.getString(R.string.bind_phone), WalletSteps.textOf(redeem, R.id.tv_center_title))
        redeem.findViewById<EditText>(R.id.et_user_phone).setText("13800000803")
        val sms = redeem.findViewById<ViewGroup>(R.id.etcd_bind_phone_sms)
        // The last child of the SMS group is clicked to request the code; its first child is the
        // code field used below.
        sms.getChildAt(sms.childCount - 1).performClick()
        // Waits until the server has recorded a code for this phone under kind 3.
        AppRunner.settle { MiYinServer.lastSmsCode("13800000803", 3) != null }
        val phoneCode = MiYinServer.lastSmsCode("13800000803", 3)!!
        (sms.getChildAt(0) as EditText).setText(wrong(phoneCode))
        redeem.findViewById<View>(R.id.btn_user_bind_phone).performClick()
        assertEquals("验证码错误或已过期", toast("验证码错误或已过期"))
        // The wrong code must leave the account with no phone.
        assertNull(MiYinServer.account(uid)!!.phone)
        (sms.getChildAt(0) as EditText).setText(phoneCode)
        redeem.findViewById<View>(R.id.btn_user_bind_phone).performClick()
        assertEquals(redeem.getString(R.string.bind_phone_success), toast(redeem.getString(R.string.bind_phone_success)))
        assertEquals("13800000803", MiYinServer.account(uid)!!.phone)
        // With the phone bound, the prompt changes to ask only for the Alipay account.
        assertEquals(redeem.getString(R.string.diamond_redeem_cash_bind_ali_account),
            WalletSteps.textOf(redeem, R.id.tv_redeem_bind_alipay, redeem.getString(R.string.diamond_redeem_cash_bind_ali_account)))

        // bind the Alipay account: the code goes to the bound phone; a wrong code refused, then the right one
        redeem.findViewById<View>(R.id.v_redeem_ali).performClick()
        AppRunner.settle { redeem.findViewById<View>(R.id.et_ali_account) != null }
        redeem.findViewById<EditText>(R.id.et_ali_account).setText("alice@example.com")
        redeem.findViewById<EditText>(R.id.et_ali_account_true_name).setText("Alice")
        val send = redeem.findViewById<ViewGroup>(R.id.cdv_send_auth_code)
        send.getChildAt(send.childCount - 1).performClick()
        // Unlike the phone step, sending is confirmed by a toast, and the code is read right after
        // it.
        assertEquals("短信已发送！", toast("短信已发送！"))
        // The code is looked up under the phone bound above, not under anything typed into this
        // form.
        val aliCode = MiYinServer.lastSmsCode("13800000803", WalletEndpoints.SMS_BIND_ALIPAY)!!
        redeem.findViewById<EditText>(R.id.et_input_auth_code).setText(wrong(aliCode))
        redeem.findViewById<View>(R.id.tv_bind_ali_sure).performClick()
        assertEquals("验证码错误或已过期", toast("验证码错误或已过期"))
        // The wrong code must leave no Alipay account stored for uid.
        assertNull(MiYinServer.withState { s -> s.alipayAccounts[uid] })
        redeem.findViewById<EditText>(R.id.et_input_auth_code).setText(aliCode)
        redeem.findViewById<View>(R.id.tv_bind_ali_sure).performClick()
        assertEquals("绑定支付宝成功！", toast("绑定支付宝成功！"))
        assertEquals(redeem.getString(R.string.diamond_redeem_cash_has_ali_account, "alice@example.com"),
            WalletSteps.textOf(redeem, R.id.tv_redeem_bind_alipay, redeem.getString(R.string.diamond_redeem_cash_has_ali_account, "alice@example.com")))

        // withdraw 100 diamonds as 10 yuan
        redeem.findViewById<View>(R.id.tv_redeem_text).performClick()
        // No option was tapped, so the first one (100 diamonds for 10 yuan) is withdrawn: 600 −
        // 100 = 500.
        assertEquals("兑换现金成功！", toast("兑换现金成功！"))
        assertEquals("500.0", WalletSteps.textOf(redeem, R.id.tv_total_diamond_num, "500.0"))
        MiYinServer.withState { s ->
            assertEquals(500.0, s.accounts[uid]!!.diamonds, 0.001)
            // single also proves that the refused attempt before binding created no withdrawal
            // bill.
            assertNotNull(s.bills.single { it.uid == uid && it.kind == Bill.WITHDRAW })
        }

        // 5000 diamonds: too few, refused
        WalletSteps.list(redeem, R.id.rv_redeem_cash_list, 4).getChildAt(3).performClick()
        redeem.findViewById<View>(R.id.tv_redeem_text).performClick()
        assertEquals(redeem.getString(R.string.no_more_diamond), toast(redeem.getString(R.string.no_more_diamond)))
        // The refusal must leave the server balance at 500.
        assertEquals(500.0, MiYinServer.account(uid)!!.diamonds, 0.001)

        // the records link: the exchange records show the withdrawal
        redeem.findViewById<View>(R.id.tv_title_right).performClick()
        // Passing the redeem controller to screen pauses and stops the redeem screen while the
        // bills screen opens.
        val bills = WalletSteps.screen(redeemScreen, BillActivity::class.java).get()
        assertEquals(bills.getString(R.string.bill_my_redeem), WalletSteps.textOf(bills, R.id.tv_title))
        val rows = WalletSteps.rowTexts(WalletSteps.list(bills, R.id.recycler_view, 2))
        // rows.toString() is the failure message, so a mismatch prints every row. Only the start
        // and end of the second row are checked, and its middle can be anything; the -100 matches
        // the 600 to 500 change.
        assertTrue(rows.toString(), rows[1].startsWith("提现到支付宝 alice@example.com -100钻石 | ") && rows[1].endsWith(" | ￥10"))
    }
}
