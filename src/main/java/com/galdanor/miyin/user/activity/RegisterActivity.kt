/*
 * Hosts registration: it sets the toolbar title and adds a RegisterFragment that receives the
 * optional phone number passed by start through the "data" extra. The fragment is added only on
 * first creation.
 */
package com.galdanor.miyin.user.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.user.fragment.RegisterFragment

class RegisterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolBar(R.string.register)

        if (savedInstanceState == null) {
            // This is null when start was called with a null phone, because the extra is then
            // never put.
            val data = intent.getStringExtra("data")
            supportFragmentManager.beginTransaction().add(R.id.content_view, RegisterFragment.newInstance(data), RegisterFragment::class.java.simpleName).commit()
        }
    }

    companion object Launcher {
        fun start(context: Context, phone: String?) {
            val intent = Intent(context, RegisterActivity::class.java)
            // A null phone leaves the intent without the extra instead of storing a null value.
            if (phone != null) {
                intent.putExtra("data", phone)
            }
            context.startActivity(intent)
        }
    }
}
