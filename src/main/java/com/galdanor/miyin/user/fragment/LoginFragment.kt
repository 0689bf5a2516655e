/*
 * Runs the login screen, offering phone and password, WeChat and QQ sign-in, plus links to
 * password recovery and registration. Clicks are sent to a LoginViewModel, and its login-state
 * LiveData drives the loading dialog, the messages and the move to the main screen. A second
 * observer on the account state closes the screen once it reports a logged-in account. The view
 * model is only created in onViewCreated, so the click handlers and observers depend on that step
 * having run first.
 */
package com.galdanor.miyin.user.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.velrovo.utilscore.log.LogUtils
import cn.velrovo.utilscore.widget.LoadingDialogBuilder
import com.galdanor.lib_business.user.ui.LoginViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.user.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.analytics.Analytics
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.user.activity.ForgetPwdActivity
import com.galdanor.miyin.user.activity.RegisterActivity
import kotlinx.android.synthetic.main.fragment_login.*

class LoginFragment : BaseFragment(), View.OnClickListener {

    // Stays null until onViewCreated, and every call uses a safe call, so any click before then
    // does nothing.
    private var viewModel: LoginViewModel? = null

    companion object {
        fun newInstance(): LoginFragment = LoginFragment()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The !! throws a NullPointerException if the framework passes a null inflater.
        return inflater?.inflate(R.layout.fragment_login, container, false)!!
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The factory receives the hosting activity, while the view model is scoped to this
        // fragment.
        viewModel = ViewModelProviders.of(this, UserViewModelFactory(activity)).get(LoginViewModel::class.java)

        btn_user_login.setOnClickListener(this)
        iv_user_wx_login.setOnClickListener(this)
        iv_user_qq_login.setOnClickListener(this)

        btn_user_forget_pwd.setOnClickListener(this)
        btn_user_go_register.setOnClickListener(this)

        // The fragment is the lifecycle owner, so states are only delivered while it is active.
        viewModel?.getLoginStateLiveData()?.observe(this, Observer { loginState ->
            when (loginState?.status) {
                // The dialog is created as dismissible, so the user can close it while the request
                // is still running.
                Status.LOGINING -> {
                    LogUtils.log("开始登录.....")
                    LoadingDialogBuilder.showLoading(activity)
                            .setDismissible(true)
                            .setMessage(getString(R.string.login_loading))
                            .show()
                }
                Status.FAILED -> {
                    loginState.throwable?.printStackTrace()
                    LogUtils.log("登录失败....." + loginState.throwable?.code + "," + loginState.throwable?.message)
                    LoadingDialogBuilder.showLoading(activity)
                            .dismiss()
                    // A code of 0 shows the generic failure text; any other code shows the error's
                    // own message, which may be null.
                    if (loginState.throwable?.code == 0) {
                        showToastRes(R.string.login_fail)
                    } else {
                        showToast(loginState.throwable?.message)
                    }
                }
                Status.LOGINED -> {
                    LogUtils.log("登录成功....." + loginState.accountInfo)
                    LoadingDialogBuilder.showLoading(activity)
                            .dismiss()
                    // The main screen is started before finishing this activity, so Back does not
                    // return to the login screen.
                    MainActivity.LAUNCHER.start(activity, true)
                    activity?.finish()
                }
                Status.THIRD_LOGIN_FAIL -> {
                    LoadingDialogBuilder.showLoading(activity)
                            .dismiss()
                    showToastRes(R.string.login_third_fail)
                }
                Status.THIRD_LOGIN_CANCEL -> {
                    LoadingDialogBuilder.showLoading(activity)
                            .dismiss()
                    showWarningRes(R.string.login_third_cancel)
                }
                Status.THIRD_LOGIN_NO_INSTALL -> {
                    LoadingDialogBuilder.showLoading(activity)
                            .dismiss()
                    showWarningRes(R.string.no_intsall_third_notice)
                }
                else -> {}
            }
        })

        // An account that is already logged in closes this screen right away
        viewModel?.accountState?.observe(this, Observer { loginState ->
            if (loginState?.status == Status.LOGINED) {
                // Clears the stored account state before closing the activity.
                viewModel?.clearAccountState()
                activity?.finish()
            }
        })
    }

    private fun loginWithPhone() {
        // Both fields are trimmed first, so an entry of only spaces, such as "  ", counts as
        // empty.
        val phone = et_user_account.text.trim().toString()
        val password = et_user_password.text.trim().toString()
        // The account is checked before the password, so only one message appears when both fields
        // are empty.
        if (TextUtils.isEmpty(phone)) {
            showToastRes(R.string.user_account_empty)
            return
        }
        if (TextUtils.isEmpty(password)) {
            showToastRes(R.string.user_password_empty)
            return
        }
        // Reached only when both fields are non-empty after trimming.
        viewModel?.login(phone, password)
    }

    // Each branch records its analytics event before acting, so the event is logged even when a
    // later check stops the login.
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_user_login -> {
                Analytics.trackEvent(activity, "login_by_phone")
                loginWithPhone()
            }
            R.id.iv_user_wx_login -> {
                Analytics.trackEvent(activity, "login_by_wx")
                viewModel?.loginWithWechat()
            }
            R.id.iv_user_qq_login -> {
                Analytics.trackEvent(activity, "login_by_qq")
                viewModel?.loginWithQq()
            }
            R.id.btn_user_forget_pwd -> {
                Analytics.trackEvent(activity, "forget_pwd")
                ForgetPwdActivity.start(activity)
            }
            R.id.btn_user_go_register -> {
                Analytics.trackEvent(activity, "go_register")
                // Passes the trimmed account text to the registration screen, even when it is
                // empty.
                RegisterActivity.start(activity, et_user_account.text.trim().toString())
            }
            else -> {
            }
        }
    }

    // Only calls the parent's implementation.
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
