/*
 * Lets the user bind a phone number by typing it, requesting an SMS code and submitting that code,
 * all through a PayViewModel. onViewCreated wires the send-code and bind buttons and subscribes to
 * the view model's two shared result streams. sendSmsCode and bindPhone only validate input and
 * fire requests, and the observers react to the outcomes. The SMS observer starts the countdown,
 * and the bind observer closes the loading dialog, runs the caller's callback and leaves the
 * screen. Both requests rely on onViewCreated having already set viewModel.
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
import cn.velrovo.utilscore.util.KeyboardUtils
import com.galdanor.lib_business.pay.PayViewModel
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

class BindPhoneAliUseFragment : BaseFragment() {

	private var viewModel: PayViewModel? = null
	private var loadingDialog: LoadingDialogFragment? = null
	// Callback run after a successful bind. It is set only through newInstance and is not kept in
	// the arguments bundle, so a fragment the system recreates falls back to the no-op default.
	private var onSuccessAction: () -> Unit = {}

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

		// The view model is scoped to this fragment, and the observers below deliver results only
		// while the fragment is at least started.
		viewModel = ViewModelProviders.of(this, UserViewModelFactory(activity!!)).get(PayViewModel::class.java)
		viewModel!!.getSmsCodeResult().observe(this, Observer { result ->
			if (result?.isSuccess == true) {
				etcd_bind_phone_sms.startCountDown()
			} else if (result?.code != 0) {
				showError(result?.message)
			} else {
				// Failure with code 0 carries no usable message, so a fixed string is shown.
				showToastRes(R.string.get_sms_fail)
			}
		})

		viewModel!!.getWithdrawResult().observe(this, Observer {
			// The dialog opened in bindPhone is closed before branching, so it goes away on every
			// outcome.
			loadingDialog?.dismiss()
			if (it?.isSuccess!!) {
				onSuccessAction.invoke()
				showToastRes(R.string.bind_phone_success)
				// The keyboard is hidden before going back so it does not stay open over the
				// previous screen.
				KeyboardUtils.hideSoftInput(et_user_phone, activity)
				activity?.onBackPressed()
			} else if (it.code != 0) {
				showError(it.message)
			} else {
				showToastRes(R.string.bind_phone_fail)
			}
		})
	}

	private fun bindPhone() {
		val connect = et_user_phone.text.toString().trim()
		if (!isValidPhone(connect)) return

		val smsCode = etcd_bind_phone_sms.smsCode
		if (TextUtils.isEmpty(smsCode)) {
			showErrorRes(R.string.phone_sms_empty)
			return
		}

		// One dialog instance is created lazily and reused for later attempts.
		if (loadingDialog == null) loadingDialog = LoadingDialogFragment()
		loadingDialog?.show(fragmentManager, LoadingDialogFragment.TAG)
		// The outcome arrives through the getWithdrawResult observer registered in onViewCreated,
		// not as a return value.
		viewModel?.bindPhone(connect, smsCode)
	}

	private fun sendSmsCode(phone: String) {
		if (!isValidPhone(phone)) return
		viewModel!!.sendSmsCode(phone)
	}

	// Emptiness is checked before format so an empty field gets its own message. Each failure
	// shows an error and returns false.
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
		val TAG: String = BindPhoneAliUseFragment::class.java.simpleName

		fun newInstance(onSuccessAction: () -> Unit = {}): BindPhoneAliUseFragment {
			val fragment = BindPhoneAliUseFragment()
			fragment.onSuccessAction = onSuccessAction
			return fragment
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}
}
