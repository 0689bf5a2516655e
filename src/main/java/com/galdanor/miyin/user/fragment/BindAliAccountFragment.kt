/*
 * Binds an Alipay account through an activity-scoped PayViewModel in two steps. The SMS button
 * checks the account and name fields and calls loadAccount(). The countdown and the success toast
 * come from getTransferResult(), not from the click itself. The confirm button checks all three
 * fields, disables itself and calls bindAlipay(). getAccountBindResult() then re-enables it and,
 * on success, hides the keyboard, leaves the screen and reloads wallet info.
 */
package com.galdanor.miyin.user.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdanor.lib_business.pay.PayViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseFragment
import cn.velrovo.utilscore.util.KeyboardUtils
import cn.velrovo.utilscore.widget.ToastUtils
import kotlinx.android.synthetic.main.fragment_bind_ali_account.*

class BindAliAccountFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_bind_ali_account, container, false)
    }

    private var viewModel: PayViewModel? = null

    companion object {
        private val TAG = BindAliAccountFragment::class.java.simpleName

        fun newInstance(): BindAliAccountFragment {
            return BindAliAccountFragment()
        }

        fun getTag(): String {
            return TAG
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initListeners()

        viewModel = ViewModelProviders.of(activity, UserViewModelFactory(activity)).get(PayViewModel::class.java)
        viewModel!!.getTransferResult().observe(this, Observer<ServiceResult<Unit>> { result ->
            if (result == null || !result.isSuccess) {
                val message = if (result == null) {
                    "未知错误！"
                } else {
                    result.message ?: "未知错误！"
                }

                ToastUtils.showError(message)
            } else {
                cdv_send_auth_code.startCountDown()

                ToastUtils.showSuccess("短信已发送！")
            }
        })
        viewModel!!.getAccountBindResult().observe(this, Observer<ServiceResult<Unit>> { result ->
            tv_bind_ali_sure.isEnabled = true

            if (result == null || !result.isSuccess) {
                val message = if (result == null) {
                    "未知错误！"
                } else {
                    result.message ?: "未知错误！"
                }

                ToastUtils.showError(message)
            } else {
                // Runs before onBackPressed leaves this screen.
                KeyboardUtils.hideSoftInput(et_ali_account, activity)

                activity.onBackPressed()

                ToastUtils.showSuccess("绑定支付宝成功！")

                // Requests fresh wallet info from the shared view model after a successful
                // binding.
                viewModel!!.loadWalletInfo()
            }
        })
    }

    private fun initListeners() {
        cdv_send_auth_code.setOnSmsSendClickListener {
            // Trimming before the emptiness check means fields that hold only whitespace are
            // rejected.
            val aliAccount = et_ali_account.text.trim().toString()
            val aliAccountTrueName = et_ali_account_true_name.text.trim().toString()

            if (TextUtils.isEmpty(aliAccount) || TextUtils.isEmpty(aliAccountTrueName)) {
                ToastUtils.showError("请输入对应信息！")
                return@setOnSmsSendClickListener
            }

            // The typed values are only checked here; loadAccount() receives none of them.
            viewModel!!.loadAccount()
        }

        tv_bind_ali_sure.setOnClickListener {
            val aliAccount = et_ali_account.text.trim().toString()
            val aliAccountTrueName = et_ali_account_true_name.text.trim().toString()
            val authCode = et_input_auth_code.text.trim().toString()

            if (TextUtils.isEmpty(authCode) || TextUtils.isEmpty(aliAccount) || TextUtils.isEmpty(aliAccountTrueName)) {
                ToastUtils.showError("请输入对应信息！")
                return@setOnClickListener
            }

            // Stays disabled until getAccountBindResult() delivers, so repeated taps cannot send
            // more bind requests in the meantime.
            tv_bind_ali_sure.isEnabled = false

            viewModel!!.bindAlipay(aliAccount, aliAccountTrueName, authCode)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
