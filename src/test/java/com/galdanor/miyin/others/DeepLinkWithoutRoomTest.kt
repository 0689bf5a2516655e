package com.galdanor.miyin.others

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.galdanor.lib_business.home.linked.LinkedInfoLiveData
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.room.activity.ChatRoomActivity
import com.galdanor.miyin.user.AccountSteps
import com.galdanor.miyin.user.activity.RegisterActivity
import com.galdanor.miyin.user.widget.EditTextCountDownView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.MiYinServer

/** A LinkedME link without a room, before sign-up: no room opens; the sign-up credits the sharer and the channel. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkWithoutRoomTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun aLinkWithoutARoomCreditsTheSharerAtSignUpAndOpensNoRoom() {
        val sharer = MiYinServer.addAccount("13800004611", "pw", "Sharer")
        val loginScreen = OthersSteps.openLogin()
        val login = loginScreen.get()
        val middle = OthersSteps.openLink(mapOf("shareUid" to sharer.toString(), "linkedmeChannel" to "spring"))
        assertTrue(middle.isFinishing)
        // The value is still set, holding the sharer, but its roomUid is null because the link had
        // none.
        assertNull(LinkedInfoLiveData.instance.value!!.roomUid)

        // sign up
        login.findViewById<View>(R.id.btn_user_go_register).performClick()
        val registerIntent = OthersSteps.nextIntent(login, RegisterActivity::class.java)
        // The login screen is paused and stopped before the register screen is built, as when it
        // is covered on a device.
        loginScreen.pause().stop() // covered by the register screen
        // The register screen is built straight from the captured intent, which leaves the login
        // screen's controller free to be stepped.
        val register = Robolectric.buildActivity(RegisterActivity::class.java, registerIntent).setup().get()
        val sms = register.findViewById<EditTextCountDownView>(R.id.etcd_register_sms)
        register.findViewById<EditText>(R.id.et_user_phone).setText("13800004612")
        register.findViewById<CheckBox>(R.id.cb_register_select).isChecked = true
        (sms.getChildAt(sms.childCount - 1) as TextView).performClick()
        // Waits until the server has recorded a code for the phone, because the request is
        // asynchronous.
        AppRunner.settle { MiYinServer.lastSmsCode("13800004612", 1) != null }
        (sms.getChildAt(0) as EditText).setText(MiYinServer.lastSmsCode("13800004612", 1))
        register.findViewById<EditText>(R.id.et_user_register_pwd).setText("newpass1")
        register.findViewById<View>(R.id.btn_user_register).performClick()
        val main = OthersSteps.nextController(register, MainActivity::class.java).get()

        val account = MiYinServer.accountByPhone("13800004612")!!
        // The sharer and the channel reach the server with the sign-up, and the link's data is
        // stored on the new account.
        assertEquals(sharer.toString(), account.shareUid)
        assertEquals("spring", account.channel)
        assertNull(account.shareRoom)
        // A wait is made first, so a room started late would still be caught by the check below.
        AppRunner.settle(300)
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
