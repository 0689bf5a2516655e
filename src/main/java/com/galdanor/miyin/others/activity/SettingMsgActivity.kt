package com.galdanor.miyin.others.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.others.fragment.SettingMsgFragment

class SettingMsgActivity : BaseActivity() {
    companion object SettingMsgActivityLauncher {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingMsgActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolBar(R.string.setting_msg)
        // The fragment is added only on a fresh onCreate, when savedInstanceState is null. The
        // tag from SettingMsgFragment.getTag() lets it be found again later.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, SettingMsgFragment.createFragment(), SettingMsgFragment.getTag())
                    .commit()
        }
    }
}
