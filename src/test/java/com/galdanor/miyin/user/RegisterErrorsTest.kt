/*
 * Checks the two ways sign-up is refused, using RegisterTest's companion helpers to reach the
 * register screen, ask for a code and submit. The first test reads the real SMS code from the
 * server and submits a different code. It checks that no account, dialog or new screen is left
 * behind, then submits the real code. Waiting on afterwards shows that only one main screen is
 * started. The second test registers the phone on the server first, so the request for a code is
 * itself refused and no count-down starts.
 */
package com.galdanor.miyin.user

import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.user.RegisterTest.Companion.openRegister
import com.galdanor.miyin.user.RegisterTest.Companion.register
import com.galdanor.miyin.user.RegisterTest.Companion.sendButton
import com.galdanor.miyin.user.RegisterTest.Companion.sendCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.MiYinServer

/** Sign-up refused: a wrong SMS code (then the right one opens one main screen), a phone that already has an account. */
@RunWith(RobolectricTestRunner::class)
class RegisterErrorsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun aWrongSmsCodeIsRefusedAndMakesNoAccountThenTheRightOneOpensOneMainScreen() {
        val phone = "13900000002"
        val register = openRegister()
        register.sendCode(phone)
        // Polls the server until it has recorded a code sent to this phone.
        AppRunner.settle { MiYinServer.lastSmsCode(phone, 1) != null }
        val code = MiYinServer.lastSmsCode(phone, 1)!!
        // Picks a code that always differs from the real one. A real code "123456" gives "000000",
        // and a real "000000" gives "111111".
        val wrong = if (code == "000000") "111111" else "000000"

        // Cleared so the settle below waits for this attempt's toast.
        ShadowToast.reset()
        register.register(wrong, "newpass1")
        AppRunner.settle { AppRunner.toastText() != null }
        assertEquals("验证码错误或已过期", AppRunner.toastText())
        assertFalse(ShadowDialog.getLatestDialog().isShowing) // the "registering" dialog is gone
        // No account for the phone on the server, so the refused attempt created nothing.
        assertNull(MiYinServer.accountByPhone(phone))
        assertNull(shadowOf(register).nextStartedActivity)
        assertFalse(register.isFinishing)

        // the right code: one main screen opens, not one for each tap
        register.register(code, "newpass1")
        AppRunner.settle { shadowOf(register).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(register).nextStartedActivity.component!!.className)
        // The first intent has already been taken from the queue. A further wait that adds no
        // second intent shows that only one main screen was started.
        AppRunner.settle(1000)
        assertNull(shadowOf(register).nextStartedActivity)
    }

    @Test
    fun aRegisteredPhoneGetsNoCode() {
        val phone = "13900000003"
        MiYinServer.addAccount(phone, "oldpass1")
        val register = openRegister()
        ShadowToast.reset()
        register.sendCode(phone)
        AppRunner.settle { AppRunner.toastText() != null }
        assertEquals("该手机号已注册", AppRunner.toastText())
        // No code was recorded for the phone, so the server sent none.
        assertNull(MiYinServer.lastSmsCode(phone))
        // The button stays enabled because the count-down only starts once a code has been sent.
        assertTrue(sendButton(register.findViewById(R.id.etcd_register_sms)).isEnabled) // no count-down
    }
}
