/*
 * Shows the settings screen and handles taps on its rows: most rows start another activity, while
 * logout, phone binding, cache clearing and the upgrade check do work and report the result.
 * onCreate creates the login and user view models before onViewCreated subscribes to the logout
 * status. The fragment itself is the click listener for all nine rows, so onClick tells them apart
 * by view id. Logout and phone binding both turn Resource statuses into loading-dialog and toast
 * changes, and a logout SUCCESS finishes the hosting activity.
 */
package com.galdanor.miyin.others.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.velrovo.utilscore.util.AppUtils
import cn.velrovo.utilscore.widget.LoadingDialogBuilder
import cn.velrovo.utilscore.widget.ToastUtils
import com.bumptech.glide.Glide
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.user.ui.LoginViewModel
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.others.activity.AboutActivity
import com.galdanor.miyin.others.activity.BlackActivity
import com.galdanor.miyin.others.activity.FeedbackActivity
import com.galdanor.miyin.others.activity.SettingMsgActivity
import com.galdanor.miyin.user.activity.BindPhoneActivity
import com.tencent.bugly.beta.Beta

/**
 * 设置
 */
class SettingFragment : BaseFragment(), View.OnClickListener {

    /**
     * Returns a fixed tag string; createFragment takes no arguments, so the fragment carries no
     * Bundle state.
     */
    companion object {
        fun getTag() = "f"

        fun createFragment(): SettingFragment {
            return SettingFragment()
        }
    }

    private var loginViewModel: LoginViewModel? = null
    private var userViewModel: UserViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both view models are scoped to this fragment and built by the same factory from the host
        // activity; they must exist before onViewCreated, whose observer uses loginViewModel.
        loginViewModel = ViewModelProviders.of(this, UserViewModelFactory(activity)).get(LoginViewModel::class.java)
        userViewModel = ViewModelProviders.of(this, UserViewModelFactory(activity)).get(UserViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // view is asserted non-null; every row registered here shares this fragment as listener.
        view!!.findViewById<TextView>(R.id.btn_logout).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_setting_bind_phone).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_setting_msg).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_setting_black).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_setting_clear_cache).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_setting_update).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_setting_feedback).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_setting_about).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_setting_register_info).setOnClickListener(this)
        // Fills the version label's format string with the installed version name.
        view.findViewById<TextView>(R.id.tv_setting_version).text = getString(R.string.version, AppUtils.getVersionName(activity))

        // The observer is tied to this fragment's lifecycle; a null value or a LOADING status
        // matches no branch and changes nothing.
        loginViewModel?.getLogoutStatus()?.observe(this, Observer<Resource<Any>> {
            when {
                it?.status == Status.SUCCESS -> {
                    LoadingDialogBuilder.showLoading(activity).dismiss()

                    // A successful logout closes the hosting activity, so the user also leaves the
                    // settings screen.
                    activity?.finish()
                }

                it?.status == Status.FAILED -> {
                    LoadingDialogBuilder.showLoading(activity).dismiss()

                    // A throwable with code 0 gets the generic logout_fail text; any other
                    // throwable, or none at all, shows its message (null when absent) as a long
                    // toast.
                    if (it.throwable != null && it.throwable!!.code == 0)
                        showToastRes(R.string.logout_fail)
                    else
                        showLongToast(it.throwable?.message)
                }
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_setting_bind_phone -> {
                // Each tap calls imLogin and observes the LiveData it returns; a FAILED result
                // opens the binding screen, while SUCCESS only warns that a phone is already
                // bound.
                userViewModel?.imLogin()?.observe(this, Observer<Resource<Any>> {
                    when {
                        // Non-dismissible, so the user waits for SUCCESS or FAILED, and both of
                        // those close it.
                        it?.status == Status.LOADING -> LoadingDialogBuilder.showLoading(activity).setDismissible(false).setMessage(getString(R.string.waiting)).show()
                        it?.status == Status.SUCCESS -> {
                            LoadingDialogBuilder.showLoading(activity).dismiss()
                            showWarningRes(R.string.already_bind_phone)
                        }
                        it?.status == Status.FAILED -> {
                            LoadingDialogBuilder.showLoading(activity).dismiss()
                            BindPhoneActivity.start(activity)
                        }
                    }
                })
            }

            R.id.tv_setting_msg -> SettingMsgActivity.start(activity)

            R.id.tv_setting_black -> BlackActivity.start(activity)

            R.id.tv_setting_clear_cache -> clearCache()

            R.id.tv_setting_update -> {
                // Each analytics event is sent before its action, with the same string as id and
                // label and a count of 1.
                StatService.onEvent(activity, "settting_update", "settting_update", 1)
                Beta.checkUpgrade()
            }

            R.id.tv_setting_feedback -> {
                StatService.onEvent(activity, "settting_feedback", "settting_feedback", 1)
                FeedbackActivity.start(activity)
            }

            R.id.tv_setting_about -> AboutActivity.start(activity)

            R.id.tv_setting_register_info -> Router.openProtocol(activity)

            R.id.btn_logout -> {
                StatService.onEvent(activity, "settting_loginout", "settting_loginout", 1)
                // The dialog stays up until logoutStatus reports SUCCESS or FAILED; a LOADING
                // status does not close it.
                LoadingDialogBuilder.showLoading(activity).setDismissible(false).setMessage(getString(R.string.requesting)).show()
                // The result arrives asynchronously through the logoutStatus observer set up in
                // onViewCreated.
                loginViewModel?.logout(true)
            }
        }
    }

    /** 清除缓存: the app's image caches (Glide's memory cache here, its disk cache on an io thread), then a toast. */
    private fun clearCache() {
        // Uses the application context so Glide does not hold the activity, and reads the string
        // now so the later callback never calls getString on the fragment.
        val context = activity.applicationContext
        val done = getString(R.string.clear_cache_done)
        // Glide requires clearMemory on the main thread and clearDiskCache off it, so memory is
        // cleared now, disk on the io scheduler, and the toast shows back on the main thread.
        Glide.get(context).clearMemory()
        Completable.fromAction { Glide.get(context).clearDiskCache() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { ToastUtils.showSuccess(done) }
    }

    /**
     * Only delegates to the base class; nothing is released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
