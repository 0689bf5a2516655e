/*
 * Shows the signed-in user's profile page, with avatar, nick, id, follow and fan counts and gold
 * balance, and sends taps on its rows to other screens. onCreate gets a UserViewModel scoped to
 * the host activity and a ShareViewModel. onViewCreated then sets placeholder text, registers
 * observers for the user, the wallet and the share result, binds every clickable view to onClick,
 * and only then starts the user and wallet loads that those observers receive. onClick picks an
 * action by view id, usually logging a StatService event and then opening a screen. The share row
 * opens a dialog, and the chosen platform is handed to ShareViewModel; the shareResult observer
 * turns the returned status into a toast.
 */
package com.galdanor.miyin.home.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.velrovo.utilscore.log.LogUtils
import cn.sharesdk.framework.Platform

import com.baidu.mobstat.StatService
import com.galdanor.lib_business.other.ShareViewModel
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.user.vo.User
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.others.activity.SettingActivity
import com.galdanor.miyin.room.dialog.ShareDialogFragment
import com.galdanor.miyin.user.activity.BillActivity
import com.galdanor.miyin.user.activity.MyAccountActivity

import kotlinx.android.synthetic.main.fragment_me.*

class MeFragment : BaseFragment(), View.OnClickListener {

    companion object {
        val tag = ""
    }

    // Nullable, and every use goes through ?., so if it is null the observers and loads are
    // skipped instead of failing.
    private var userViewModel: UserViewModel? = null
    private lateinit var shareViewModel: ShareViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping to the activity, not the fragment, means any other fragment that asks the same
        // activity for UserViewModel gets this same instance.
        this.userViewModel =
                ViewModelProviders.of(activity, UserViewModelFactory(activity))
                        .get(UserViewModel::class.java)

        this.shareViewModel = getViewModel(ShareViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns null when the inflater is null, and then no synthetic view references below can
        // resolve.
        return inflater?.inflate(R.layout.fragment_me, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Placeholders shown until the observers deliver data; the nick and avatar keep their
        // layout defaults until bindUser runs.
        tv_me_follower.text = "0"
        tv_me_fans.text = "0"
        tv_me_balance.text = "0"

        // ViewModel
        this.userViewModel?.getCurrentUser()?.observe(this, Observer { user ->
            LogUtils.log("$user")
            // A null user is ignored by bindUser, so the placeholders stay.
            bindUser(user)
        })

        this.userViewModel?.getWallet()?.observe(this, Observer { walletInfo ->
            LogUtils.log("$walletInfo")
            // A null wallet or a null goldNum shows "0"; a goldNum of 1500 shows "1500".
            tv_me_balance.text = walletInfo?.goldNum?.toString() ?: "0"
        })

        this.shareViewModel.shareResult.observe(this, Observer { result ->
            when (result?.status) {
                // Status 200 shows success, 400 shows an error and 300 shows a cancel warning; a
                // null result or any other status shows nothing.
                200 -> showToast(R.string.share_success)
                400 -> showErrorRes(R.string.share_fail)
                300 -> showWarningRes(R.string.share_cancel)
                else -> {

                }
            }
        })

        bindClickListeners()

        // The profile (user/get) and the wallet (purse/get) behind the two observers above.
        this.userViewModel?.loadUserStatus()
        this.userViewModel?.refreshWallet()
    }

    // Every view shares this one listener, and onClick tells them apart by id, so a view added
    // here also needs a branch there or its tap does nothing.
    private fun bindClickListeners() {
        btn_me_recharge.setOnClickListener(this)
        me_setting.setOnClickListener(this)
        me_account.setOnClickListener(this)
        me_car.setOnClickListener(this)
        me_bill.setOnClickListener(this)
        me_share.setOnClickListener(this)
        iv_me_edit.setOnClickListener(this)
        tv_me_follower.setOnClickListener(this)
        tv_me_follower_text.setOnClickListener(this)
        tv_me_fans.setOnClickListener(this)
        tv_me_fans_text.setOnClickListener(this)
        tv_me_balance.setOnClickListener(this)
        tv_me_balance_text.setOnClickListener(this)
        iv_me_avatar.setOnClickListener(this)
        tv_me_nick.setOnClickListener(this)
        tv_me_id.setOnClickListener(this)
        me_help.setOnClickListener(this)
        me_my_share.setOnClickListener(this)
    }

    // A null view or an id with no branch falls through the when and does nothing.
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.me_account -> {
                StatService.onEvent(activity, "me_wallet", "me_wallet", 1)
                MyAccountActivity.start(activity)
            }

            // Opens the same screen as me_account and btn_me_recharge, but logs no event.
            R.id.tv_me_balance, R.id.tv_me_balance_text -> MyAccountActivity.start(activity)

            R.id.me_bill -> {
                StatService.onEvent(activity, "me_bill", "me_bill", 1)
                BillActivity.start(context)
            }

            R.id.me_car -> {
                StatService.onEvent(activity, "", "", 1)
                Router.openShopCar(activity, 0)
            }

            R.id.me_setting -> {
                StatService.onEvent(activity, "me_setting", "me_setting", 1)
                SettingActivity.start(activity)
            }

            R.id.me_my_share -> Router.openShareInfo(activity)

            R.id.btn_me_recharge -> {
                StatService.onEvent(activity, "me_charge", "me_charge", 1)
                MyAccountActivity.start(activity)
            }

            R.id.me_share -> {
                StatService.onEvent(activity, "me_share", "me_share", 1)

                // The dialog receives the current uid from UserInfoCache, and the listener is
                // attached only after show returns.
                val shareDialog = ShareDialogFragment.show(
                        activity,
                        UserInfoCache.instance.currentUid)

                // 绑定平台选择监听器
                shareDialog.listener = object : ShareDialogFragment.OnPlatformSelectListener {
                    override fun onPlatformSelected(platform: Platform) {
                        val sharePlatform = platform
                        // Built with the app title, an empty second argument, the app description
                        // and a fixed share page address.
                        val request = ShareViewModel.ShareH5Request(
                                getString(R.string.share_app_title),
                                "",
                                getString(R.string.share_app_desc),
                                "https://www.app-share.example/share/share_app.html")
                        // Nothing is checked here; only the shareResult observer in onViewCreated
                        // reacts to the outcome.
                        shareViewModel.shareH5(request, sharePlatform)

                        // 关闭对话框
                        shareDialog.dismissAllowingStateLoss()
                    }
                }
            }

            R.id.me_help -> Router.openGuide(activity)

            R.id.tv_me_fans, R.id.tv_me_fans_text -> {
                StatService.onEvent(activity, "", "", 1)
                // Fans pass true and the follower branch below passes false, so both lists open
                // the same screen.
                Router.openFansList(activity, true)
            }

            R.id.tv_me_follower, R.id.tv_me_follower_text -> {
                StatService.onEvent(activity, "me_attention", "me_attention", 1)
                Router.openFansList(activity, false)
            }

            R.id.iv_me_edit -> {
                StatService.onEvent(activity, "me_edit", "me_edit", 1)
                // Only the edit icon passes true as the third argument; the avatar, nick and id
                // branch calls openUserDetail without it.
                Router.openUserDetail(
                        activity, UserInfoCache.instance.currentUid, true)
            }

            R.id.iv_me_avatar, R.id.tv_me_nick, R.id.tv_me_id -> {
                StatService.onEvent(activity, "me_detail", "me_detail", 1)
                Router.openUserDetail(
                        activity, UserInfoCache.instance.currentUid)
            }
        }
    }

    private fun bindUser(user: User?) {
        // A null user leaves whatever the views already show.
        if (user == null) return

        if (TextUtils.isEmpty(user.avatar)) {
            // Clearing cancels any Glide request still loading into the view, so a slow earlier
            // avatar cannot replace the default image.
            MiYinGlide.with(this).clear(iv_me_avatar)
            iv_me_avatar.setImageResource(R.drawable.ic_default_img)
        } else {
            // The URL is rewritten by resizeUrl to 140 by 140, and the default image is used both
            // while loading and on error.
            MiYinGlide.with(this)
                    .load(ImageLoader2.resizeUrl(user.avatar, 140, 140))
                    .placeholder(R.drawable.ic_default_img)
                    .error(R.drawable.ic_default_img)
                    .into(iv_me_avatar)
        }

        tv_me_nick.text = user.nick
        // The id line is the miyin_id format string filled with getMemberId().
        tv_me_id.text = getString(R.string.miyin_id, user.getMemberId())
        tv_me_follower.text = user.followNum.toString()
        tv_me_fans.text = user.fansNum.toString()
    }
}
