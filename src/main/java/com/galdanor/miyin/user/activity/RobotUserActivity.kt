/*
 * Shows one robot user's page: the user arrives as a Parcelable "data" extra, their nick becomes
 * the toolbar title, and a RobotUserFragment is built from the same user. The layout is shared
 * with the exchange centre, so its right-hand toolbar text is hidden here.
 */
package com.galdanor.miyin.user.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.galdanor.lib_business.user.vo.User
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.user.fragment.RobotUserFragment
import kotlinx.android.synthetic.main.activity_common_toolbar_right_text.*

/**
 * 机器人用户
 */
class RobotUserActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_common_toolbar_right_text

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user may be null, for example when start was given null. The title then falls back
        // to an empty string, and the fragment receives null.
        val user = intent.getParcelableExtra<User>("data")
        initToolBar(user?.nick ?: "")
        // The shared toolbar layout includes a right-hand text that this screen does not use.
        tv_title_right.visibility = View.GONE

        if (savedInstanceState == null) {
            // commitAllowingStateLoss does not throw if state has already been saved. In that case
            // the transaction may be lost.
            supportFragmentManager.beginTransaction()
                    .add(R.id.content_view, RobotUserFragment.newInstance(user), RobotUserFragment.tag)
                    .commitAllowingStateLoss()
        }
    }

    companion object Launcher {
        fun start(context: Context, user: User?) {
            val intent = Intent(context, RobotUserActivity::class.java)
            // The user is put even when null, so the receiving side always has to handle a missing
            // user.
            intent.putExtra("data", user)
            context.startActivity(intent)
        }
    }
}
