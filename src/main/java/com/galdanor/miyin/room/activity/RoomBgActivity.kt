/*
 * Hosts the room background screen, reached through its router path, by placing one RoomBgFragment
 * in the content container and passing back presses, toolbar back clicks and activity results on
 * to that fragment.
 */
package com.galdanor.miyin.room.activity

import android.content.Intent
import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.room.chat.RoomBgFragment

@Route(path = "/room/bg")
class RoomBgActivity : BaseActivity() {
    private lateinit var roomBgFragment: RoomBgFragment

    override fun getLayoutId(): Int {
        return super.getLayoutId()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolBar(R.string.room_bg)
        // After recreation the fragment manager already holds the fragment under its tag, so it is
        // reused instead of a second copy being added.
        val restored = supportFragmentManager.findFragmentByTag(RoomBgFragment.getTag()) as? RoomBgFragment
        if (restored != null) {
            roomBgFragment = restored
            return
        }
        roomBgFragment = RoomBgFragment.create()
        supportFragmentManager.beginTransaction().add(R.id.fl_content, roomBgFragment, RoomBgFragment.getTag()).commitAllowingStateLoss()
    }


    /**
     * A back press goes only to the fragment's checkStatusViewInitialized; super is not called
     * here.
     */
    override fun onBackPressed() {
        roomBgFragment.checkStatusViewInitialized()
    }

    override fun onNavBackClick() {
        onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results arriving at the activity are handed to the fragment as well, so the fragment
        // also sees replies to requests started through this activity.
        roomBgFragment.onActivityResult(requestCode, resultCode, data)
    }
}
