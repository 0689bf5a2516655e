/*
 * Shows a user's profile screen, switching one container between a read-only info fragment and an
 * edit fragment. The "uid" and "isOpenEdit" extras are injected first, then the view model loads
 * the user, and its nick becomes the toolbar title. The right toolbar text acts as an Edit/Save
 * toggle only when the uid matches the cached current uid. The editing flag records which fragment
 * is showing and must change together with that text. Opening the edit fragment adds a back stack
 * entry, so Back pops it and returns the screen to viewing.
 */
package com.galdanor.miyin.user.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.user.fragment.UserEditFragment
import com.galdanor.miyin.user.fragment.UserInfoFragment
import kotlinx.android.synthetic.main.activity_common_toolbar_right_text.*

@Route(path = "/me/detail")
class UserActivity : BaseActivity() {

    // Set from the "uid" intent extra by inject; it stays 0 when the extra is absent.
    @Autowired(name = "uid")
    @JvmField
    var userId = 0L

    // When true and the viewer owns the profile, the screen opens straight into the edit fragment
    // with Save shown.
    @Autowired(name = "isOpenEdit")
    @JvmField
    var openEdit = false

    private var userInfoFragment: UserInfoFragment? = null

    private var userEditFragment :UserEditFragment? = null

    // True while the edit fragment is the one shown; it decides whether a click on the right text
    // saves or enters edit mode.
    private var editing = false

    private lateinit var userViewModel: UserViewModel

    override fun getLayoutId() = R.layout.activity_common_toolbar_right_text

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before userId or openEdit is read, otherwise both keep their defaults.
        ARouter.getInstance().inject(this)

        userViewModel = ViewModelProviders.of(this, UserViewModelFactory(this)).get(UserViewModel::class.java)
        userViewModel.getUserByUid(userId, true).observe(this, Observer {
            if (it?.status == Status.SUCCESS) {
                initToolBar(it.data?.nick ?: "")
            }
        })

        // After recreation the fragment manager restores the info fragment, so it is looked up by
        // tag first to avoid adding a second copy.
        userInfoFragment = supportFragmentManager.findFragmentByTag(UserInfoFragment.getTagName()) as? UserInfoFragment
        if (userInfoFragment == null) {
            userInfoFragment = UserInfoFragment.newInstance(userId)
            supportFragmentManager.beginTransaction()
                    .add(R.id.fl_user_container, userInfoFragment, UserInfoFragment.getTagName())
                    .commitAllowingStateLoss()
        }

        // 非本人将右侧按钮置为不可见
        if (UserInfoCache.instance.currentUid != userId) {
            tv_title_right.visibility = View.GONE
        } else {
            userViewModel.getCurrentUser().observe(this, Observer { user ->
                if (user != null && !TextUtils.isEmpty(user.nick)) {
                    initToolBar(user.nick ?: "")
                }
            })
            // openEdit 为 true 时直接显示 保存
            tv_title_right.text = if (openEdit) getString(R.string.save) else getString(R.string.edit)
            if (openEdit) {
                // switchEditState shows the edit fragment and sets editing; the info fragment is
                // then hidden with a synchronous commit in case switchEditState did not hide it.
                switchEditState()
                supportFragmentManager.beginTransaction()
                .hide(userInfoFragment)
                .commitNowAllowingStateLoss();
            }
            tv_title_right.setOnClickListener {
                if (editing) {
                    StatService.onEvent(this, "page_user_edit_save", "page_user_edit_save", 1)
                    // Saving is handed to the edit fragment, and editing stays true here, so this
                    // class leaves edit mode only through Back.
                    userEditFragment?.submitProfile()

                } else {
                    StatService.onEvent(this, "page_user_edit", "page_user_edit", 1)
                    switchEditState()
                }
            }
        }
    }

    override fun onNavBackClick() {
        onBackPressed()
    }

    override fun onBackPressed() {
        // Within this class only the edit fragment is put on the back stack, so a non-zero count
        // means edit mode is open.
        val backStackCount = supportFragmentManager.backStackEntryCount
        //获取回退栈中的条目数量
        if (backStackCount == 0) {
            super.onBackPressed()
        } else {
            supportFragmentManager.popBackStack()//将回退栈中弹出
            // With openEdit the info fragment was hidden by a separate transaction, so it is shown
            // again after the pop.
            if (openEdit) {
                if (userInfoFragment != null) {
                    supportFragmentManager.beginTransaction()
                            .show(userInfoFragment)
                            .commitNowAllowingStateLoss();
                }
            }
            editing = false
            tv_title_right.text = getString(R.string.edit)
        }
    }

    /**
     * 切换编辑状态
     */
    private fun switchEditState() {
        // Hides whichever tagged fragment is visible, then shows the other one, creating it on
        // first use, and changes editing and the right text together. For example, with editing
        // false and no edit fragment yet, it adds one under its tag with a back stack entry, shows
        // it and sets the text to Save.
        supportFragmentManager.beginTransaction().let { transaction ->
            var editFragment = supportFragmentManager.findFragmentByTag(UserEditFragment.tag)
            var infoFragment = supportFragmentManager.findFragmentByTag(UserInfoFragment.getTagName())

            if (editFragment != null && editFragment.isVisible) {
                transaction.hide(editFragment)
            }

            if (infoFragment != null && infoFragment.isVisible) {
                transaction.hide(infoFragment)
            }

            if (!editing) {
                if (editFragment == null) {
                    editFragment = UserEditFragment.newInstance()
                    transaction.add(R.id.fl_user_container, editFragment, UserEditFragment.tag)
                            .addToBackStack(UserEditFragment.tag)
                }
                // Kept so that the Save click can call submitProfile on it.
                userEditFragment = editFragment as UserEditFragment
                transaction.show(editFragment)
                tv_title_right.text = getString(R.string.save)
                editing = true
            } else {
                if (infoFragment == null) {
                    // Created without a uid, unlike the newInstance(userId) call in onCreate.
                    infoFragment = UserInfoFragment()
                    transaction.add(R.id.fl_user_container, infoFragment, UserInfoFragment.getTagName())
                }
                transaction.show(infoFragment)
                tv_title_right.text = getString(R.string.edit)
                editing = false
            }

            // The commit is skipped once the activity is destroyed; allowing state loss lets it
            // run after the state has been saved.
            if (!isDestroyed) transaction.commitAllowingStateLoss()
        }
    }
}
