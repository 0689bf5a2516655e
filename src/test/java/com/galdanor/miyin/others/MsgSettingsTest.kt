package com.galdanor.miyin.others

import android.view.View
import android.widget.ImageView
import cn.velrovo.utilscore.util.PreferencesUtils
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.others.activity.SettingMsgActivity
import com.galdanor.miyin.user.AccountSteps
import com.netease.nimlib.sdk.NimTestHooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job: message notification settings (settings → messages): sound and vibration kept and handed to the IM. */
@RunWith(RobolectricTestRunner::class)
class MsgSettingsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    /**
     * Returns the resource id the switch's current drawable was created from, read through its
     * Robolectric shadow.
     */
    private fun icon(view: ImageView): Int = shadowOf(view.drawable).createdFromResId

    @Test
    fun soundAndVibrationSwitchesAreKeptAndHandedToTheIm() {
        val main = OthersSteps.logIn("13800004101", "Quiet").get()
        // nothing stored: the IM announces with sound and vibration
        assertTrue(NimTestHooks.statusBarNotificationConfig().ring)
        assertTrue(NimTestHooks.statusBarNotificationConfig().vibrate)

        val settings = AccountSteps.openSettings(main)
        settings.findViewById<View>(R.id.tv_setting_msg).performClick()
        val screen = OthersSteps.nextController(settings, SettingMsgActivity::class.java).get()
        val sound = screen.findViewById<ImageView>(R.id.iv_setting_msg_sound_switch)
        val shake = screen.findViewById<ImageView>(R.id.iv_setting_msg_shake_switch)
        assertEquals(R.drawable.ic_switch_on, icon(sound))
        assertEquals(R.drawable.ic_switch_on, icon(shake))

        // sound off (the row)
        screen.findViewById<View>(R.id.tv_setting_msg_sound).performClick()
        AppRunner.settle(100)
        assertEquals(R.drawable.ic_switch_off, icon(sound))
        // The stored flag reads true once the sound is switched off, and the default of false
        // shows that a value was actually stored.
        assertTrue(PreferencesUtils.getBoolean("msg_notification_sound", false))
        // Only ring changes, so each switch is passed to the IM on its own.
        assertFalse(NimTestHooks.statusBarNotificationConfig().ring)
        assertTrue(NimTestHooks.statusBarNotificationConfig().vibrate)

        // vibration off (the switch itself)
        shake.performClick()
        AppRunner.settle(100)
        assertEquals(R.drawable.ic_switch_off, icon(shake))
        assertTrue(PreferencesUtils.getBoolean("msg_notification_shake", false))
        assertFalse(NimTestHooks.statusBarNotificationConfig().vibrate)

        // sound on again
        sound.performClick()
        AppRunner.settle(100)
        assertEquals(R.drawable.ic_switch_on, icon(sound))
        // The default of true shows that false was stored once the sound came back on.
        assertFalse(PreferencesUtils.getBoolean("msg_notification_sound", true))
        assertTrue(NimTestHooks.statusBarNotificationConfig().ring)
        // Vibration stays off, so switching sound back on leaves the other setting alone.
        assertFalse(NimTestHooks.statusBarNotificationConfig().vibrate)
    }
}
