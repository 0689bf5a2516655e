/*
 * Shows a follow list reached through the ARouter path "/me/fansList", with the "isFans" value
 * choosing fans or followed users for both the title and the fragment.
 */
package com.galdanor.miyin.user.activity

import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.user.fragment.FollowListFragment

@Route(path = "/me/fansList")
class FansListActivity : BaseActivity() {

    /**
     * Stays true when the route carries no isFans value. It is read only after ARouter inject in
     * onCreate.
     */
    @Autowired(name = "isFans")
    @JvmField
    var isFans = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ARouter.getInstance().inject(this)
        initToolBar(if (isFans) R.string.my_fans else R.string.my_attention)
        // The fragment is added only on first creation, because the fragment manager restores it
        // on recreation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.fl_container, FollowListFragment.newInstance(isFans), FollowListFragment.tag)
                    .commit()
        }
    }

}
