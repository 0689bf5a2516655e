/*
 * Shows room settings under a custom title bar. The back arrow finishes the screen, and the
 * right-hand save text passes its clicks to the hosted RoomSettingFragment through
 * RoomSettingClickListener.
 */
package com.galdanor.miyin.room.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.widget.TextView
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.room.chat.RoomSettingFragment

class RoomSettingActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, RoomSettingActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_room_setting
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.tv_center_title).setText(R.string.room_setting)
        findViewById<TextView>(R.id.tv_tv_right_text).setText(R.string.save)
        findViewById<AppCompatImageView>(R.id.iv_nav_back).setOnClickListener {
            finish()
        }
        // A fragment found by tag after recreation is reused; only when none exists is a new one
        // created and added, so the container never gets a second instance.
        val fragment = supportFragmentManager.findFragmentByTag(RoomSettingFragment.tag) as? RoomSettingFragment
            ?: RoomSettingFragment.newInstance().also {
                supportFragmentManager.beginTransaction().add(R.id.fl_content, it, RoomSettingFragment.tag).commit()
            }
        // Save is routed to the same fragment instance that is shown, so the fragment
        // handles the save.
        findViewById<TextView>(R.id.tv_tv_right_text).setOnClickListener(RoomSettingClickListener(fragment))
    }

}
