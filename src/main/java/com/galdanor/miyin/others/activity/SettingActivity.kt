package com.galdanor.miyin.others.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.others.fragment.SettingFragment

class SettingActivity : BaseActivity() {
    companion object SettingActivityLauncher {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolBar(R.string.setting)
        // The fragment is added only when savedInstanceState is null. The
        // tag from SettingFragment.getTag() lets it be found again later.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, SettingFragment.createFragment(), SettingFragment.getTag())
                    .commit()
        }
    }
}
