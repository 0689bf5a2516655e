/*
 * Shows the diamond balance observed from the activity's PayViewModel, and its two buttons open
 * RedeemActivity with a cash type or a gold type. Both view models are taken at activity scope, so
 * they are the same instances that the activity and its other pages use.
 */
package com.galdanor.miyin.user.fragment

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdanor.lib_business.pay.PayViewModel
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.user.activity.RedeemActivity
import kotlinx.android.synthetic.main.fragment_diamond_account.*

/**
 * The diamond page of the wallet: the balance, and the ways to redeem diamonds (cash to Alipay,
 * or gold), each in RedeemActivity.
 */
class DiamondAccountFragment : BaseFragment() {

    // Both are set in onViewCreated, and reading them before that throws.
    private lateinit var payViewModel: PayViewModel
    private lateinit var userViewModel: UserViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_diamond_account, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        payViewModel = getActivityViewModel(PayViewModel::class.java)
        userViewModel = getActivityViewModel(UserViewModel::class.java)
        payViewModel.getDiamondNum().observe(this, Observer {
            // Formatted with two decimals in the default locale, so 12.5 shows as 12.50 and a null
            // count shows 0.00.
            tv_diamond_account_num.text = String.format("%.2f", it ?: 0.0)
        })
        tv_diamond_account_cash.setOnClickListener { RedeemActivity.start(activity!!, RedeemActivity.getCashType()) }
        tv_diamond_account_gold.setOnClickListener { RedeemActivity.start(activity!!, RedeemActivity.getGoldType()) }
    }

    override fun onResume() {
        super.onResume()
        // Back from redeeming, the balance is read again.
        userViewModel.refreshWallet()
    }

    companion object {
        fun newInstance(): DiamondAccountFragment = DiamondAccountFragment()
    }
}
