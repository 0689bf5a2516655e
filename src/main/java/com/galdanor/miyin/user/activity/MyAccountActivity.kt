/*
 * Shows the user's account as two swipeable pages, gold first and diamond second, with a tab
 * indicator above them. The indicator and the ViewPager are kept in sync in both directions.
 * MagicIndicatorBinder forwards page changes to the indicator. Tab clicks come back through
 * onTabSelected and set the pager's current page.
 */
package com.galdanor.miyin.user.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import com.alibaba.android.arouter.facade.annotation.Route
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.user.adapter.IndicatorTabAdapter
import com.galdanor.miyin.user.adapter.IndicatorTabAdapter.OnTabClickListener
import com.galdanor.miyin.user.fragment.DiamondAccountFragment
import com.galdanor.miyin.user.fragment.GoldAccountFragment
import com.galdanor.miyin.user.widget.CommonNavigator
import com.galdanor.miyin.user.widget.MagicIndicatorBinder
import kotlinx.android.synthetic.main.activity_my_account.*

/**
 * 我的账户
 */
@Route(path = "/me/account")
class MyAccountActivity : BaseActivity(), OnTabClickListener {

    // Both page fragments are created once, when the activity is constructed. The pager adapter
    // returns these same instances rather than building new ones.
    private val goldFragment = GoldAccountFragment.newInstance()

    private val diamondFragment = DiamondAccountFragment.newInstance()

    override fun getLayoutId(): Int = R.layout.activity_my_account

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupTabs()
    }

    private fun setupTabs() {
        // The order of these titles must match getItem below: index 0 is gold and index 1 is
        // diamond.
        val titles = mutableListOf<String>()
        titles.add(resources.getString(R.string.my_account_gold))
        titles.add(resources.getString(R.string.my_account_diamond))

        val indicatorNavigator = CommonNavigator(this)
        // Adjust mode is set before the adapter is attached, so the two tabs are laid out with
        // this setting.
        indicatorNavigator.isAdjustMode = true

        val indicatorTabAdapter = IndicatorTabAdapter(this, titles, 0)
        // The activity itself receives tab clicks, and onTabSelected turns a click into a page
        // change.
        indicatorTabAdapter.setOnItemClickListener(this)
        indicatorNavigator.adapter = indicatorTabAdapter
        mi_indicator.navigator = indicatorNavigator

        // The indicator is bound to the pager before the pager gets its adapter.
        MagicIndicatorBinder.bind(mi_indicator, vp_account)

        vp_account.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            // Any position other than 0 maps to the diamond page. With a count of 2, only
            // positions 0 and 1 occur.
            override fun getItem(position: Int): Fragment = if (position == 0) goldFragment else diamondFragment

            override fun getCount(): Int = 2
        }

        iv_back.setOnClickListener {
            finish()
        }
    }

    override fun onTabSelected(position: Int) {
        // Setting currentItem scrolls the pager, and the binder then updates the indicator.
        vp_account.currentItem = position
    }

    companion object Launcher {
        fun start(context: Context) {
            context.startActivity(Intent(context, MyAccountActivity::class.java))
        }
    }
}
