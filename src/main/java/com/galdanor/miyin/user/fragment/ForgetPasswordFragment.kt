/*
 * Reads the phone, SMS code and new password from the form and drives two requests on a
 * RegisterViewModel scoped to this fragment. Each request returns its own observable result, which
 * is observed as soon as the request is made. Sending the code starts the code view's count-down
 * on success. Resetting shows a loading dialog until the result comes back. The phone is checked
 * the same way before either request.
 */
package com.galdanor.miyin.user.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdanor.lib_business.user.ui.RegisterViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_common.utils.PhoneUtils
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.others.loading.LoadingDialogFragment
import kotlinx.android.synthetic.main.fragment_forget_password.*

/**
 * Resets a forgotten password: phone, SMS code (account/sendcode/v2 type 2) and the new password
 * (account/pwd/reset). On success the screen closes and the user logs in with the new password.
 */
class ForgetPasswordFragment : BaseFragment() {

    private var viewModel: RegisterViewModel? = null
    // Created on the first reset and reused after that.
    private var loadingDialog: LoadingDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this, UserViewModelFactory(activity!!)).get(RegisterViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_forget_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The phone field is read at the moment the send control is tapped.
        etcd_forget_pwd_sms.setOnSmsSendClickListener { sendSmsCode(et_forget_pwd_phone.text.toString().trim()) }
        btn_forget_pwd_reset.setOnClickListener { resetPassword() }
    }

    private fun sendSmsCode(phone: String) {
        if (!isValidPhone(phone)) return
        // The count-down starts only when the code was sent, so a failed send can be retried.
        viewModel?.sendVerificationCode(phone, SMS_TYPE_RESET_PASSWORD)?.observe(this, Observer { result ->
            if (result?.isSuccess == true) {
                etcd_forget_pwd_sms.startCountDown()
            } else if (result?.code != 0) {
                showToast(result?.message)
            } else {
                showToastRes(R.string.get_sms_fail)
            }
        })
    }

    private fun resetPassword() {
        val phone = et_forget_pwd_phone.text.toString().trim()
        if (!isValidPhone(phone)) return
        // The code is read from the code view itself.
        val smsCode = etcd_forget_pwd_sms.smsCode
        if (TextUtils.isEmpty(smsCode)) {
            showToastRes(R.string.phone_sms_empty)
            return
        }
        val password = et_forget_pwd_new.text.toString().trim()
        // Fewer than six characters after trimming is refused; for example "  abc12  " trims to
        // five characters and is rejected.
        if (password.length < 6) {
            showToastRes(R.string.password_empty)
            return
        }

        if (loadingDialog == null) loadingDialog = LoadingDialogFragment()
        loadingDialog?.show(fragmentManager, LoadingDialogFragment.TAG)
        viewModel?.resetPassword(phone, smsCode, password)?.observe(this, Observer {
            // The dialog is dismissed on the first result, whatever that result is.
            loadingDialog?.dismiss()
            if (it?.isSuccess == true) {
                showSuccessRes(R.string.reset_pwd_success)
                activity?.finish()
            } else if (it?.code != 0) {
                showToast(it?.message)
            } else {
                showToastRes(R.string.reset_pwd_fail)
            }
        })
    }

    private fun isValidPhone(phone: String): Boolean {
        // Empty and malformed numbers get different messages, and PhoneUtils decides what counts
        // as a phone number.
        if (TextUtils.isEmpty(phone)) {
            showToastRes(R.string.user_phone_empty)
            return false
        }
        if (!PhoneUtils.isPhoneNumber(phone)) {
            showToastRes(R.string.user_phone_invalid)
            return false
        }
        return true
    }

    companion object {
        /** account/sendcode/v2 type of a password reset code. */
        private const val SMS_TYPE_RESET_PASSWORD = 2

        fun newInstance(): ForgetPasswordFragment = ForgetPasswordFragment()
    }
}
