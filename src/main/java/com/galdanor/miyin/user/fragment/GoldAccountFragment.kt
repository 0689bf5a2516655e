/*
 * Shows the gold balance and a three-column grid of charge options, and starts payment for the
 * chosen option. Balance, options and pay result arrive as LiveData from PayViewModel. The wallet
 * is reloaded through UserViewModel on every resume and after a paid or pending result.
 * selectedItem is set to the first option when the list arrives and changed by the grid's click
 * callback. The charge button pays whatever selectedItem holds.
 */
package com.galdanor.miyin.user.fragment

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.velrovo.utilscore.util.CollectionUtils
import com.galdanor.lib_business.pay.PayViewModel
import com.galdanor.lib_business.pay.vo.PayItem
import com.galdanor.lib_business.pay.vo.PayResultVo
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.user.activity.WaitingChargeResultActivity
import com.galdanor.miyin.user.adapter.PayItemAdapter
import kotlinx.android.synthetic.main.fragment_gold_account.*

/**
 * The gold page of the wallet: the balance and the charge options (/charge/option/list); the
 * chosen one is paid with Alipay. A paid or pending order leads to the waiting page, as the gold
 * arrives with the server's notice.
 */
class GoldAccountFragment : BaseFragment() {

    private lateinit var payViewModel: PayViewModel
    private lateinit var userViewModel: UserViewModel
    // Null until the options arrive; a charge click does nothing while it is null.
    private var selectedItem: PayItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_gold_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        payViewModel = getActivityViewModel(PayViewModel::class.java)
        userViewModel = getActivityViewModel(UserViewModel::class.java)
        rv_gold_account_items.layoutManager = GridLayoutManager(activity, 3)

        // A null balance is shown as 0.
        payViewModel.getGoldNum().observe(this, Observer { tv_gold_account_num.text = "${it ?: 0}" })
        // A null or empty list leaves the grid, the charge button and selectedItem as they were.
        payViewModel.getPayItems().observe(this, Observer { items ->
            if (!CollectionUtils.isEmpty(items)) showItems(items!!)
        })
        payViewModel.getPayResult().observe(this, Observer { result ->
            if (result != null) {
                // Cleared once handled, so a new observer does not get this order's result again.
                payViewModel.getPayResult().value = null
                onPayResult(result)
            }
        })
        tv_gold_account_charge.setOnClickListener {
            // Pays by product id; the result arrives later through the getPayResult observer
            // above.
            selectedItem?.let { payViewModel.pay(it.prodId, activity!!) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the balance each time the page shows again, such as on return from the waiting
        // page.
        userViewModel.refreshWallet()
    }

    private fun showItems(items: List<PayItem>) {
        // The adapter shows its first item as chosen.
        selectedItem = items[0]
        tv_gold_account_charge.isEnabled = true
        rv_gold_account_items.adapter = PayItemAdapter(items.toMutableList()) { selectedItem = it }
    }

    private fun onPayResult(result: PayResultVo) {
        when {
            // An unknown result is treated like a paid one, so both go to the waiting page rather
            // than an error.
            result.success() || result.unknown() -> {
                userViewModel.refreshWallet()
                startActivity(Intent(activity, WaitingChargeResultActivity::class.java)
                        .putExtra("message", getString(R.string.waiting_charge)))
            }
            result.cancel() -> showWarningRes(R.string.charge_cancel)
            else -> showErrorRes(R.string.charge_fail)
        }
    }

    companion object {
        fun newInstance(): GoldAccountFragment = GoldAccountFragment()
    }
}
