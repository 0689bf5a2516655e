/*
 * Checks phone binding for an account made through WeChat login, which has no phone yet. It uses
 * ShareSDK's test account and the server's recorded SMS codes. It tries a phone already owned by
 * another account, then a free phone with a wrong code, then the right code. Last it checks that
 * settings refuses a second binding. Each step checks the toast and the server's account state.
 */
package com.galdanor.miyin.user

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.user.activity.BindPhoneActivity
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

/** Job: bind a phone to a WeChat account (settings → bind phone: send code, type it, bind). */
@RunWith(RobolectricTestRunner::class)
class BindPhoneTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun bindsThePhoneWithTheSmsCode() {
        // This account owns 13800000099, so binding that number must be refused.
        MiYinServer.addAccount("13800000099", "other99")
        // The fake WeChat identity is what the WeChat login button signs in with.
        ShareSDK.setTestAccount(Wechat.NAME, "wx-bind-1", "wx-token", "Wei", "")
        val login = AccountSteps.openLogin()
        login.findViewById<View>(R.id.iv_user_wx_login).performClick()
        // WeChat login goes straight to the main screen and creates the account on the server.
        val main = AccountSteps.next(login, MainActivity::class.java)
        // The new account's uid is found by its WeChat open id.
        val uid = MiYinServer.withState { s -> s.accountByOpenId(1, "wx-bind-1")!!.uid }

        // no phone yet: settings → bind phone opens the binding screen
        val settings = AccountSteps.openSettings(main)
        // With no phone bound, this row opens the binding screen.
        settings.findViewById<View>(R.id.tv_setting_bind_phone).performClick()
        val bind = AccountSteps.next(settings, BindPhoneActivity::class.java)
        val phone = bind.findViewById<EditText>(R.id.et_user_phone)
        // The code widget is a group: its first child is the code field and its last child is the
        // send button.
        val sms = bind.findViewById<ViewGroup>(R.id.etcd_bind_phone_sms)
        val code = sms.getChildAt(0) as EditText
        val send = sms.getChildAt(sms.childCount - 1)
        val bindButton = bind.findViewById<View>(R.id.btn_user_bind_phone)

        // a phone another account has: the server's message, no code sent
        phone.setText("13800000099")
        // The server refuses the taken number; the toast carries its message.
        send.performClick()
        AppRunner.settle { AppRunner.toastText() != null }
        assertEquals("该手机号已被绑定", AppRunner.toastText())
        // No code was recorded for the taken number.
        assertNull(MiYinServer.lastSmsCode("13800000099", 3))

        // a free phone: the code is sent, the button counts down
        phone.setText("13800000012")
        send.performClick()
        // The send button is disabled while its countdown runs, and that shows the code went out.
        AppRunner.settle { !send.isEnabled }
        val sent = MiYinServer.lastSmsCode("13800000012", 3)
        assertNotNull(sent)

        // a wrong code: the server's message, the screen stays
        code.setText(if (sent == "000000") "111111" else "000000")
        // The typed code was picked to differ from the sent one: "111111" if the sent code is
        // "000000", otherwise "000000".
        bindButton.performClick()
        AppRunner.settle { AppRunner.toastText() == "验证码错误或已过期" }
        assertEquals("验证码错误或已过期", AppRunner.toastText())
        // A wrong code keeps the screen open and leaves the account without a phone.
        assertFalse(bind.isFinishing)
        assertNull(MiYinServer.account(uid)!!.phone)

        // the right code: bound, the screen closes
        code.setText(sent)
        // The right code is the one the server recorded as sent.
        bindButton.performClick()
        AppRunner.settle { bind.isFinishing }
        assertEquals(bind.getString(R.string.bind_phone_success), AppRunner.toastText())
        assertTrue(bind.isFinishing)
        // The server now holds the bound phone.
        assertEquals("13800000012", MiYinServer.account(uid)!!.phone)

        // settings → bind phone again: already bound
        settings.findViewById<View>(R.id.tv_setting_bind_phone).performClick()
        // With a phone already bound, the row only shows a toast.
        AppRunner.settle { AppRunner.toastText() == settings.getString(R.string.already_bind_phone) }
        assertEquals(settings.getString(R.string.already_bind_phone), AppRunner.toastText())
        // No binding screen was started this time.
        assertNull(shadowOf(settings).nextStartedActivity)
    }
}
