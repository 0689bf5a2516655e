package com.galdanor.miyin.others.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.others.fragment.BlacklistFragment

class BlackActivity : BaseActivity() {
    companion object BlackActivityLauncher {
        fun start(context: Context) {
            context.startActivity(Intent(context, BlackActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolBar(R.string.black)
        // The fragment is added only when savedInstanceState is null; otherwise it is restored. The
        // tag from BlacklistFragment.getTag() lets it be found again later.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, BlacklistFragment.newInstance(),
                    BlacklistFragment.getTag()).commit()
        }
    }
}
