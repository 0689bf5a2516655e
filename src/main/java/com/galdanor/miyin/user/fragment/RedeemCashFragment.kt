/*
 * Shows a screen for redeeming diamonds as cash. It lists withdraw items and shows the user's
 * diamond balance and Alipay binding state, then sends an exchange request for the chosen item.
 * All data arrives through LiveData on a PayViewModel scoped to the host activity. bindAccount
 * caches the account, showItems caches the selected item, and handleClick acts only once both are
 * set. A click either requests an exchange, flashes the Alipay row when no account is bound, or
 * writes a step type into the view model's selected index. A successful exchange reloads wallet
 * info, which refreshes the balance through the same account observer.
 */
package com.galdanor.miyin.user.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.velrovo.utilscore.util.CollectionUtils
import cn.velrovo.utilscore.widget.ToastUtils
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.pay.PayViewModel
import com.galdanor.lib_business.pay.vo.WithdrawAccountVo
import com.galdanor.lib_business.pay.vo.WithdrawItem
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.user.activity.RedeemActivity
import com.galdanor.miyin.user.adapter.WithdrawAdapter
import com.galdanor.miyin.user.widget.CashItemDecoration
import kotlinx.android.synthetic.main.layout_redeem_cash.*

/**
 * 提现组件
 */
class RedeemCashFragment : BaseFragment() {

    // Added to the list only once, so repeated item emissions don't stack decorations.
    private var decoration: CashItemDecoration? = null
    private var viewModel: PayViewModel? = null
    // Last account received; it stays null until the first non-null emission, and every click is
    // ignored until then.
    private var accountVo: WithdrawAccountVo? = null

    // Set to the first item of each loaded list and replaced whenever the user clicks an item in
    // the adapter.
    private var selectedItem: WithdrawItem? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.layout_redeem_cash, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()

        // Scoped to the activity, so this instance and its LiveData are shared with anything else
        // in that activity that asks for PayViewModel.
        viewModel = ViewModelProviders.of(activity, UserViewModelFactory(activity))
                .get(PayViewModel::class.java)

        viewModel!!.getWithdrawItems().observe(this, Observer {
            if (!CollectionUtils.isEmpty(it)) {
                showItems(it!!.toMutableList())
            }
        })
        viewModel!!.loadWalletInfo()

        // Observed with the fragment as owner; any observer from an earlier view is removed first.
        viewModel!!.getWithdrawAccount().removeObservers(this)
        viewModel!!.getWithdrawAccount().observe(this, Observer {
            bindAccount(it)
        })
        viewModel!!.getExchangeResult().observe(this, Observer {
            // A null result counts as failure and is shown with the fallback text.
            if (it == null || !it.isSuccess) {
                val msg = it?.message ?: "未知错误！"
                ToastUtils.showError(msg)
            } else {
                ToastUtils.showSuccess("兑换现金成功！")
                // Reloading after success refreshes the balance shown by bindAccount.
                viewModel!!.loadWalletInfo()
            }
        })
    }

    private fun bindAccount(vo: WithdrawAccountVo?) {
        vo ?: return
        this.accountVo = vo
        tv_total_diamond_num.text = "${vo.diamondNum}"
        // An Alipay account counts as bound only when the phone is bound too; an account without a
        // bound phone falls through to the combined prompt.
        if (!TextUtils.isEmpty(vo.aliAccount) && vo.bindPhoneOrNot) {
            tv_redeem_bind_alipay.text = resources.getString(R.string.diamond_redeem_cash_has_ali_account, vo.aliAccount)
        } else if (vo.bindPhoneOrNot) {
            tv_redeem_bind_alipay.text = resources.getString(R.string.diamond_redeem_cash_bind_ali_account)
        } else {
            tv_redeem_bind_alipay.text = resources.getString(R.string.diamond_redeem_cash_bind_phone_and_ali_account)
        }
    }

    private fun bindClickListeners() {
        v_redeem_ali.setOnClickListener {
            handleClick(it)
        }
        tv_redeem_text.setOnClickListener {
            handleClick(it)
        }
    }

    private fun handleClick(view: View) {
        val tvExClick = view == tv_redeem_text
        val aliClick = view == v_redeem_ali

        // Clicks do nothing until both the account and the item list have loaded.
        if (accountVo == null || selectedItem == null) {
            return
        }

        // 验证是否绑定支付宝
        if (tvExClick && TextUtils.isEmpty(accountVo!!.aliAccount)) {
            // Flash the Alipay row red, fade it out over 500 ms, then restore its normal
            // background and full opacity.
            v_redeem_ali.alpha = 1f
            v_redeem_ali.setBackgroundColor(Color.parseColor("#D8524E"))
            v_redeem_ali.animate().alpha(0f).setDuration(500)
                    .withEndAction {
                        v_redeem_ali.setBackgroundResource(R.drawable.bg_common_click_while)
                        v_redeem_ali.alpha = 1f
                    }.start()
            return
        }
        // 兑换钻石
        if (tvExClick) {
            // Example: an item costing 100 diamonds with a balance of 120 is exchanged; with a
            // balance of 80 the click drops through to the shortage message below.
            if (selectedItem!!.diamondNum <= accountVo!!.diamondNum) {
                val extra = HashMap<String, String>(2)
                extra["money"] = "${selectedItem?.cashNum ?: 0}"
                extra["diamon"] = "${selectedItem?.cashProdName ?: 0}"
                StatService.onEvent(activity, "me_redeem_cash", "me_redeem_cash", 1, extra)
                viewModel!!.exchangeDiamonds(selectedItem!!.cashProdId)
                return
            }
        }

        if (aliClick) {
            // 绑定手机
            if (!accountVo!!.bindPhoneOrNot) {
                // Phone binding is checked before Alipay binding; if both are bound, an Alipay
                // click does nothing.
                viewModel!!.getSelectedIndex().value = RedeemActivity.getBindPhoneType()
                return
            }

            // 绑定支付宝
            if (TextUtils.isEmpty(accountVo!!.aliAccount)) {
                viewModel!!.getSelectedIndex().value = RedeemActivity.getAliAccountType()
                return
            }
        }

        if (tvExClick) {
            // 钻石不足
            if (selectedItem!!.diamondNum > accountVo!!.diamondNum) {
                showErrorRes(R.string.no_more_diamond)
                return
            }
        }
    }

    private fun showItems(list: MutableList<WithdrawItem>) {
        // The observer passes only non-empty lists, so index 0 exists.
        selectedItem = list[0]
        if (decoration == null) {
            decoration = CashItemDecoration()
            rv_redeem_cash_list.addItemDecoration(decoration!!)
        }
        rv_redeem_cash_list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The adapter's callback reports the clicked item, which becomes the one to exchange and
        // enables the exchange text.
        rv_redeem_cash_list.adapter = WithdrawAdapter(list) {
            // notify item clicked
            selectedItem = it
            tv_redeem_text.isEnabled = true
        }
    }

    companion object {
        /**
         * The class's simple name, returned by getTag.
         */
        private val TAG: String = RedeemCashFragment::class.java.simpleName

        fun getTag() = TAG

        fun newInstance(): RedeemCashFragment = RedeemCashFragment()
    }
}
