/*
 * Shows two message-notification switches, sound and shake, each backed by a boolean preference
 * that sets the switch icon and is toggled on tap. Each toggle writes the preference, rebuilds a
 * notification config from NimConfig, passes it to NIMClient, and then redraws the icon. Tapping a
 * switch image forwards to its text row's click, so both taps share one toggle path.
 */
package com.galdanor.miyin.others.fragment

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.velrovo.utilscore.util.PreferencesUtils
import com.galdanor.lib_business.user.ui.LoginViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_common.base.nim.NimConfig
import com.netease.nimlib.sdk.NIMClient
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseFragment

/**
 * 消息设置
 */
class SettingMsgFragment : BaseFragment() {

    companion object {
        fun getTag() = "h"

        fun createFragment(): SettingMsgFragment {
            return SettingMsgFragment()
        }
    }

    private var loginViewModel: LoginViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginViewModel = ViewModelProviders.of(this, UserViewModelFactory(activity)).get(LoginViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_setting_msg, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both flags default to false, and the update helpers draw false as the on icon; the
        // stored value counts as muted.
        updateSoundSwitch(PreferencesUtils.getBoolean("msg_notification_sound", false))
        updateShakeSwitch(PreferencesUtils.getBoolean("msg_notification_shake", false))

        view!!.findViewById<TextView>(R.id.tv_setting_msg_sound).setOnClickListener {
            // Example: a stored false shows the on icon; a tap stores true, rebuilds the config
            // and draws ic_switch_off, and a second tap reverses all of this.
            val muted = PreferencesUtils.getBoolean("msg_notification_sound", false)
            PreferencesUtils.putBoolean("msg_notification_sound", !muted)
            // Called after the write, so anything that reads the preference while building the
            // config sees the new value.
            NIMClient.updateStatusBarNotificationConfig(NimConfig.createNotificationConfig(activity))
            updateSoundSwitch(!muted)
        }
        view.findViewById<AppCompatImageView>(R.id.iv_setting_msg_sound_switch).setOnClickListener { _ ->
            view.findViewById<TextView>(R.id.tv_setting_msg_sound).performClick()
        }
        view.findViewById<TextView>(R.id.tv_setting_msg_shake).setOnClickListener {
            // Same toggle as the sound row, on the shake key.
            val muted = PreferencesUtils.getBoolean("msg_notification_shake", false)
            PreferencesUtils.putBoolean("msg_notification_shake", !muted)
            NIMClient.updateStatusBarNotificationConfig(NimConfig.createNotificationConfig(activity))
            updateShakeSwitch(!muted)
        }
        view.findViewById<AppCompatImageView>(R.id.iv_setting_msg_shake_switch).setOnClickListener { _ ->
            view.findViewById<TextView>(R.id.tv_setting_msg_shake).performClick()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * view is asserted non-null, so these helpers may only run while the fragment's view exists,
     * as in onViewCreated and the click listeners; true draws ic_switch_off.
     */
    private fun updateSoundSwitch(muted : Boolean) {
        view!!.findViewById<AppCompatImageView>(R.id.iv_setting_msg_sound_switch).setImageResource(if (muted) R.drawable.ic_switch_off else R.drawable.ic_switch_on)
    }

    private fun updateShakeSwitch(muted : Boolean) {
        view!!.findViewById<AppCompatImageView>(R.id.iv_setting_msg_shake_switch).setImageResource(if (muted) R.drawable.ic_switch_off else R.drawable.ic_switch_on)
    }

}
