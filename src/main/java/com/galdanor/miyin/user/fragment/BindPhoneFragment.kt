/*
 * Binds a phone number by sending an SMS code and verifying it through a RegisterViewModel, whose
 * calls each return their own LiveData. The view model is created in onCreate, so it exists before
 * onViewCreated wires the send-code and bind buttons. sendSmsCode and bindPhone validate input,
 * start a request and observe the returned LiveData on the spot. A sent code starts the countdown,
 * and a verified code closes the loading dialog, runs the caller's callback and goes back.
 * Failures with a non-zero code appear as toasts.
 */
package com.galdanor.miyin.user.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdanor.lib_business.user.ui.RegisterViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_common.utils.PhoneUtils
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.others.loading.LoadingDialogFragment
import com.galdanor.miyin.user.widget.EditTextCountDownView
import kotlinx.android.synthetic.main.fragment_bind_phone.*

/**
 * usage：手机号绑定
 */

class BindPhoneFragment : BaseFragment() {

	private var viewModel: RegisterViewModel? = null
	private var loadingDialog: LoadingDialogFragment? = null
	// Set only by newInstance and not saved in arguments, so a system-recreated fragment keeps the
	// no-op default.
	private var onSuccessAction: () -> Unit = {}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Built in onCreate so it is ready by the time any click handler runs.
		viewModel = ViewModelProviders.of(this, UserViewModelFactory(activity!!)).get(RegisterViewModel::class.java)
	}

	override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
			inflater?.inflate(R.layout.fragment_bind_phone, container, false)

	override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		etcd_bind_phone_sms.setOnSmsSendClickListener(object : EditTextCountDownView.OnSmsSendClickListener {
			override fun onSmsSendClick(v: TextView?) {
				sendSmsCode(et_user_phone.text.toString().trim())
			}
		})
		btn_user_bind_phone.setOnClickListener { bindPhone() }
	}

	private fun bindPhone() {
		val connect = et_user_phone.text.toString().trim()
		if (!isValidPhone(connect)) return

		val smsCode = etcd_bind_phone_sms.smsCode
		if (TextUtils.isEmpty(smsCode)) {
			showErrorRes(R.string.phone_sms_empty)
			return
		}

		if (loadingDialog == null) loadingDialog = LoadingDialogFragment()
		loadingDialog?.show(fragmentManager, LoadingDialogFragment.TAG)
		// Each tap attaches a new observer to the LiveData returned by verifyCode. With this
		// fragment as owner, the observer is removed when the fragment is destroyed.
		viewModel?.verifyCode(connect, smsCode)?.observe(this, Observer {
			// The dialog is closed first, so it goes away whatever the outcome.
			loadingDialog?.dismiss()
			if (it?.isSuccess!!) {
				onSuccessAction.invoke()
				showToastRes(R.string.bind_phone_success)
				activity?.onBackPressed()
			} else if (it.code != 0) {
				showToast(it.message)
			} else {
				showToastRes(R.string.bind_phone_fail)
			}
		})
	}

	private fun sendSmsCode(phone: String) {
		if (!isValidPhone(phone)) return
		// Each send observes the fresh LiveData for that request, and the countdown starts only
		// after a successful result.
		viewModel?.sendVerificationCode(phone, 3)?.observe(this, Observer { result ->
			if (result?.isSuccess == true) {
				etcd_bind_phone_sms.startCountDown()
			} else if (result?.code != 0) {
				showToast(result?.message)
			} else {
				showToastRes(R.string.get_sms_fail)
			}
		})
	}

	// Empty input is reported separately from a malformed number. Either failure shows an error
	// and returns false, which stops the caller before any request is made.
	private fun isValidPhone(phone: String): Boolean {
		if (TextUtils.isEmpty(phone)) {
			showErrorRes(R.string.user_phone_empty)
			return false
		}
		if (!PhoneUtils.isPhoneNumber(phone)) {
			showErrorRes(R.string.user_phone_invalid)
			return false
		}
		return true
	}

	companion object {
		val TAG: String = BindPhoneFragment::class.java.simpleName

		fun newInstance(onSuccessAction: () -> Unit = {}): BindPhoneFragment {
			val fragment = BindPhoneFragment()
			fragment.onSuccessAction = onSuccessAction
			return fragment
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}
}
