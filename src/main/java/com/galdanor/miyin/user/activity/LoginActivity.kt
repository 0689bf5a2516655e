/*
 * Hosts the login screen: it sets the toolbar title and adds a LoginFragment to the content area
 * on first creation. It also changes the back key so it sends the whole task to the background
 * instead of finishing this screen.
 */
package com.galdanor.miyin.user.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.user.fragment.LoginFragment

/** * 登录页面容器 *
 */
class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolBar(R.string.login, false)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.content_view, LoginFragment.newInstance(), LoginFragment::class.java.simpleName).commit()
        }
    }

    /**
     * Only the back key is intercepted; every other key goes on to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Returning true consumes the event. The task moves to the background, so the user
                // leaves the app without this screen being finished or navigating back behind it.
                moveTaskToBack(true)
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    companion object Launcher {
        fun start(context: Context) {
            context.startActivity(Intent(context, LoginActivity::class.java))
        }
    }
}
