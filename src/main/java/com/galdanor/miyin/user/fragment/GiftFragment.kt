/*
 * Shows two tabbed pages of gift records in a pager under a tab bar, with received first and sent
 * second. The tab bar is a CommonNavigator filled by an IndicatorTabAdapter and placed in the
 * MagicIndicator. MagicIndicatorBinder then makes the tab bar follow the pager's swipes. A tab
 * click comes back through onTabSelected and moves the pager. The titles list fixes both the tab
 * order and the page count.
 */
package com.galdanor.miyin.user.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.user.adapter.IndicatorTabAdapter
import com.galdanor.miyin.user.widget.CommonNavigator
import com.galdanor.miyin.user.widget.MagicIndicatorBinder
import kotlinx.android.synthetic.main.fragment_bill_gift.*

/**
 * Gift records of the bill screen: a pager over the gifts received and the gifts sent.
 */
class GiftFragment : BaseFragment(), IndicatorTabAdapter.OnTabClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_bill_gift, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Index 0 is the received page and index 1 the sent page, matching getItem below.
        val titles = listOf(getString(R.string.bill_gift_received), getString(R.string.bill_gift_sent))
        val navigator = CommonNavigator(activity)
        navigator.isAdjustMode = true
        val tabAdapter = IndicatorTabAdapter(activity, titles, 0)
        tabAdapter.setOnItemClickListener(this)
        navigator.adapter = tabAdapter
        mi_bill_gift_indicator.navigator = navigator
        MagicIndicatorBinder.bind(mi_bill_gift_indicator, vp_bill_gift)

        // Uses the child fragment manager, so both pages belong to this fragment. getItem gives
        // the sent page for every position but 0, and getCount keeps the pager to two pages.
        vp_bill_gift.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment =
                    if (position == 0) BillGiftIncomingFragment.newInstance() else BillGiftOutgoingFragment.newInstance()

            override fun getCount(): Int = titles.size
        }
    }

    override fun onTabSelected(index: Int) {
        vp_bill_gift.currentItem = index
    }

    companion object {
        val tag: String = GiftFragment::class.java.simpleName

        fun newInstance(): GiftFragment = GiftFragment()
    }
}
