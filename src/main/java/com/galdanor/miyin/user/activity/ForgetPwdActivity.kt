/*
 * Hosts the forgot-password flow: it sets the toolbar title and places a ForgetPasswordFragment in
 * the content area, while the companion's start opens the screen from any Context.
 */
package com.galdanor.miyin.user.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.user.fragment.ForgetPasswordFragment

/** * 忘记密码 *
 */
class ForgetPwdActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolBar(R.string.forget_pwd_title)

        // The fragment is added only on first creation; after a configuration change
        // the fragment manager restores it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.content_view, ForgetPasswordFragment.newInstance(), ForgetPasswordFragment::class.java.simpleName).commit()
        }
    }

    companion object Launcher {
        /**
         * Builds an explicit intent with no extras, so the fragment starts without any input from
         * the caller.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, ForgetPwdActivity::class.java))
        }
    }
}
