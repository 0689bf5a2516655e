/*
 * Runs a phone-number sign-up screen whose phone field is prefilled from the account passed to
 * newInstance. Two actions start here: requesting an SMS code and submitting the form. Each first
 * needs the agreement checkbox ticked and a phone number that passes validatePhone. Only then does
 * it call RegisterViewModel. A successful code request starts the countdown view. Submitting
 * observes one status stream, which shows and hides a loading dialog and ends by opening
 * MainActivity or closing the activity.
 */
package com.galdanor.miyin.user.fragment

import android.arch.lifecycle.Observer
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.velrovo.utilscore.log.LogUtils
import cn.velrovo.utilscore.widget.LoadingDialogBuilder
import com.galdanor.lib_business.user.ui.RegisterViewModel
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.lib_business.user.vo.Status
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.utils.PhoneUtils
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.analytics.Analytics
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.user.widget.EditTextCountDownView
import kotlinx.android.synthetic.main.fragment_register.*

class RegisterFragment : BaseFragment(), View.OnClickListener {
    // Both view models are assigned in onViewCreated, so before that every ?. call on them is
    // skipped.
    private var registerViewModel: RegisterViewModel? = null
    private var userViewModel: UserViewModel? = null
    private var selectedIndex: Int? = 0

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_register, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerViewModel = getActivityViewModel(RegisterViewModel::class.java)
        userViewModel = getActivityViewModel(UserViewModel::class.java)

        // 设置已经定义好的手机号码
        val phone = arguments.getString(DATA)
        // The value comes from the DATA argument that newInstance stores.
        et_user_phone.setText(phone)
        // Cursor goes to the trimmed length, so for "138 " (length 4) it lands at 3, before the
        // trailing space.
        et_user_phone.setSelection(et_user_phone.text.trim().toString().length)

        btn_user_register.setOnClickListener(this)
        tv_go_login.setOnClickListener(this)
        // The number is read from the field at tap time, so edits to the prefilled value are used.
        etcd_register_sms.setOnSmsSendClickListener(object : EditTextCountDownView.OnSmsSendClickListener {
            override fun onSmsSendClick(view: TextView?) {
                val phoneNumber = et_user_phone.text.toString().trim()
                requestSmsCode(phoneNumber)
            }
        })

        val text  = getString(R.string.register_protocol);
        val span = SpannableString(text);
        // The colour starts at index 2, so the first two characters keep the default colour; for a
        // 10-character string, indices 2 to 9 turn blue.
        span.setSpan(ForegroundColorSpan(Color.BLUE), 2, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The click span covers the same range as the colour. Its empty updateDrawState keeps the
        // span from restyling the text, so the blue comes only from the span above.
        span.setSpan(object : ClickableSpan() {
            override fun onClick(view: View?) {
                Analytics.trackEvent(activity, "register_info")
                Router.openProtocol(activity);
            }
            override fun updateDrawState(ds: TextPaint?) {
            }
        }, 2, text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        tv_register_protocol.movementMethod = LinkMovementMethod.getInstance();
        tv_register_protocol.text = span;
    }

    override fun onClick(v: View?) {
        // Read once for both branches, though only the register branch uses it.
        val phoneNumber = et_user_phone.text.toString().trim()
        when (v?.id) {
            R.id.btn_user_register -> {
                Analytics.trackEvent(activity, "register_by_phone")
                registerByPhone(phoneNumber)
            }
            R.id.tv_go_login -> {
                Analytics.trackEvent(activity, "register_go_login")
                // Ends the hosting activity instead of opening a login screen here.
                activity?.finish()
            }
        }
    }

    /**
     * 获取短信验证码
     *
     * @param phone 手机号码
     */
    private fun requestSmsCode(phone: String) {
        // The agreement check comes first, so no phone message appears until the box is ticked.
        if (!cb_register_select.isChecked) {
            showWarningRes(R.string.register_agree_notice)
            return
        }

        if (!validatePhone(phone)) {
            return
        }

        // On failure a non-zero code shows the server message; code 0 falls back to the generic
        // string.
        registerViewModel?.sendVerificationCode(phone, 1)?.observe(this, Observer<ServiceResult<Any>> {
            if (it!!.isSuccess) {
                etcd_register_sms.startCountDown()
            } else {
                if (it.code != 0) {
                    showToast(it.message!!)
                } else {
                    showToast(R.string.get_sms_fail)
                }
            }
        })
    }

    /**
     * 手机号码注册
     *
     * @param phone 手机号码
     */
    private fun registerByPhone(phone: String) {
        if (!cb_register_select.isChecked) {
            showWarningRes(R.string.register_agree_notice)
            return
        }

        if (!validatePhone(phone)) {
            return
        }
        // The SMS code is taken from the countdown view, not from a separate field.
        val phoneCode = etcd_register_sms.smsCode
        val password = et_user_register_pwd.text.toString().trim()

        if (TextUtils.isEmpty(phoneCode)) {
            showToast(R.string.phone_sms_empty)
            return
        }
        // The trimmed password needs at least 6 characters: "12345" is rejected, "123456" passes.
        // Empty and short input share one message.
        if (TextUtils.isEmpty(password) || password.length < 6) {
            showToast(R.string.password_empty)
            return
        }

        registerViewModel?.let {
            // The current value of the user view model's linked info, which may be null, is passed
            // through to login unchanged.
            val linkedInfo = userViewModel?.getLinkedInfo()?.value
            // Registration and the login that follows report through a single LiveData.
            // REGISTERING opens a non-cancelable dialog, and LOGINED, FAILED and REGISTER_FAIL
            // each dismiss it. A new status must dismiss it too, or the dialog blocks the screen.
            // The LiveData is the same on every tap: the last tap's observer replaces the earlier
            // ones, so one success opens one main screen.
            it.accountState.removeObservers(this)
            it.login(
                phone, phoneCode, password, linkedInfo
            )?.observe(this, Observer {
                when (it?.status) {
                    Status.LOGINING -> {
                        LogUtils.logDebug("\u6ce8\u518c\u6210\u529f\u4e4b\u540e\u5f00\u59cb\u767b\u5f55...")
                    }

                    Status.LOGINED -> {
                        // Dismissal goes through the same showLoading(activity) entry that the
                        // REGISTERING branch uses to open the dialog.
                        LoadingDialogBuilder.showLoading(activity).dismiss()
                        // Finishing after the launch removes this screen from the task once the
                        // main screen is started.
                        MainActivity.LAUNCHER.start(this@RegisterFragment.activity, true)
                        activity.finish()
                    }

                    Status.REGISTERING -> {
                        LoadingDialogBuilder.showLoading(activity).setDismissible(false).setMessage(
                            getString(
                                R.string.register_loading
                            )
                        ).show()
                    }

                    Status.REGISTERED -> {
                        LogUtils.logDebug("\u6ce8\u518c\u6210\u529f: " + it.ticketInfo)
                    }

                    Status.FAILED -> {
                        showToast(R.string.register_success_go_login)
                        LoadingDialogBuilder.showLoading(activity).dismiss()
                        activity.finish()
                    }

                    Status.REGISTER_FAIL -> {
                        LoadingDialogBuilder.showLoading(activity).dismiss()
                        // A code of 0 shows the generic failure string; any other code shows the
                        // server message as a long toast.
                        if (it.throwable?.code == 0) {
                            showToastRes(R.string.register_fail)
                        } else {
                            showLongToast(it.throwable?.message!!)
                        }
                    }

                    Status.PRINT_ERROR -> {
                        it.throwable?.printStackTrace()
                    }
                    else -> {}
                }
            })
        }
    }

    // Empty input is checked before the format, so it gets its own message. On false a toast has
    // already been shown, so callers only return.
    private fun validatePhone(phone: String): Boolean {
        if (TextUtils.isEmpty(phone)) {
            showToast(R.string.user_phone_empty)
            return false
        }
        if (!PhoneUtils.isPhoneNumber(phone)) {
            showToast(R.string.user_phone_invalid)
            return false
        }

        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        private val fragmentClass = RegisterFragment::class.java
        /**
         * One key shared by newInstance, which writes it, and onViewCreated, which reads it.
         */
        private val DATA = "data"

        /**
         * Creating the fragment any other way leaves arguments unset, and onViewCreated reads them
         * without a null check.
         */
        fun newInstance(account: String): RegisterFragment {
            val fragment = RegisterFragment()
            val bundle = Bundle()
            bundle.putString(DATA, account)
            fragment.arguments = bundle

            return fragment
        }
    }

}
