package com.galdanor.miyin.user.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.user.fragment.BindPhoneFragment

/**
 * Thin host for BindPhoneFragment with a titled toolbar.
 */
class BindPhoneActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolBar(R.string.bind_phone)
        // Uses add, not replace, and only on first creation; when the activity is recreated,
        // the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fl_container, BindPhoneFragment.newInstance(), BindPhoneFragment.TAG)
                    .commit()
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BindPhoneActivity::class.java))
        }
    }
}
