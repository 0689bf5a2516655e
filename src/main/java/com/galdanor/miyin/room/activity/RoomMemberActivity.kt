/*
 * Opens the room member list for managers (type 1) or the blacklist (type 2). It picks the toolbar
 * title from the activity_type extra and hosts a RoomMemberFragment built with the same type.
 */
package com.galdanor.miyin.room.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.room.chat.RoomMemberFragment

class RoomMemberActivity : BaseActivity() {

    companion object {
        private val TYPE_MANAGER = 1
        private val TYPE_BLACK = 2

        fun getTypeManager(): Int {
            return TYPE_MANAGER
        }

        fun getTypeBlack(): Int {
            return TYPE_BLACK
        }

        /**
         * @param activityType 1管理員，2黑名單
         */
        fun start(context: Context, activityType: Int) {
            val intent = Intent(context, RoomMemberActivity::class.java)
            intent.putExtra("activity_type", activityType)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives 0, which matches neither type, so no toolbar title is set, yet the
        // fragment still receives 0.
        val activityType = intent.getIntExtra("activity_type", 0)
        if (activityType == TYPE_MANAGER) {
            initToolBar(R.string.manager)
        } else if (activityType == TYPE_BLACK) {
            initToolBar(R.string.black)
        }
        val fragment = RoomMemberFragment.newInstance(activityType)
        val fragmentManager = supportFragmentManager
        // Only a fresh start adds the fragment; after recreation the fragment manager brings back
        // the earlier one.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.fl_content, fragment, RoomMemberFragment.tag).commit()
        }
    }

}
