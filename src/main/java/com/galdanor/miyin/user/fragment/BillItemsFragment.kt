/*
 * Shows four record entries. Tapping one writes the matching record type constant from
 * BillActivity into the page-number value of an activity-scoped BillViewModel. Because the view
 * model is fetched from the activity, other parts of the same activity that read getPageNum() see
 * the selection. This fragment keeps no selection state of its own.
 */
package com.galdanor.miyin.user.fragment

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdanor.lib_business.bill.BillViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.user.activity.BillActivity
import kotlinx.android.synthetic.main.layout_bill_items.*

class BillItemsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater!!.inflate(R.layout.layout_bill_items, container, false)
    }

    private var viewModel: BillViewModel? = null

    companion object {
        private val TAG = BillItemsFragment::class.java.simpleName

        fun newInstance(): BillItemsFragment {
            return BillItemsFragment()
        }

        fun getTag(): String {
            return TAG
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners are set before viewModel is assigned below. This works because viewModel is
        // only dereferenced when a click arrives, which is after onViewCreated has returned.
        initClickListeners()

        viewModel = ViewModelProviders.of(activity, UserViewModelFactory(activity)).get(BillViewModel::class.java)
    }

    private fun initClickListeners() {
        tv_gift_record.setOnClickListener { dispatchRecordClick(it) }
        tv_charge_record.setOnClickListener { dispatchRecordClick(it) }
        tv_redeem_cash_record.setOnClickListener { dispatchRecordClick(it) }
        tv_car_record.setOnClickListener { dispatchRecordClick(it) }
    }

    // Compares the clicked view with the four synthetic view references. A view that matches none
    // of them changes nothing.
    private fun dispatchRecordClick(view: View) {
        when (view) {
            tv_redeem_cash_record -> viewModel!!.getPageNum().value = BillActivity.redeemCashType
            tv_charge_record -> viewModel!!.getPageNum().value = BillActivity.chargeType
            tv_gift_record -> viewModel!!.getPageNum().value = BillActivity.giftType
            tv_car_record -> viewModel!!.getPageNum().value = BillActivity.carType
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
