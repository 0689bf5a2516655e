/*
 * Hosts a two-page pager with a car store list and an owned car list, and a tab indicator bound to
 * the pager, opening on the page given by the routed "position" extra. ARouter injection fills
 * position before the pager is built, and tapping a tab both switches the page and records the
 * choice in position.
 */
package com.galdanor.miyin.shop.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.shop.car.CarShopListFragment
import com.galdanor.miyin.shop.car.CarOwnedListFragment
import com.galdanor.miyin.user.adapter.IndicatorTabAdapter
import com.galdanor.miyin.user.adapter.IndicatorTabAdapter.OnTabClickListener
import com.galdanor.miyin.user.widget.CommonNavigator
import com.galdanor.miyin.user.widget.MagicIndicatorBinder
import kotlinx.android.synthetic.main.activity_car.*

@Route(path = "/shop/car")
class CarActivity : BaseActivity(), OnTabClickListener {
    override fun getLayoutId(): Int = R.layout.activity_car

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before the pager setup below, because vp_car.currentItem reads position, which
        // injection fills from the launching intent; without it the screen always opens on page 0.
        ARouter.getInstance().inject(this)

        /* 返回 */
        iv_nav_back.setOnClickListener { finish() }

        // Index 0 is the store list and index 1 the owned list, matching titles at the same
        // indices, so tab i shows fragment i.
        val fragmentList = ArrayList<Fragment>(2)
        fragmentList.add(CarShopListFragment.newInstance())
        fragmentList.add(CarOwnedListFragment.newInstance())

        val titles = ArrayList<String>()
        titles.add(resources.getString(R.string.car_store))
        titles.add(resources.getString(R.string.car))

        val commonNavigator = CommonNavigator(this)
        commonNavigator.isAdjustMode = true
        val tabAdapter = IndicatorTabAdapter(this, titles, 0)
        tabAdapter.setOnItemClickListener(this)
        commonNavigator.adapter = tabAdapter
        car_indicator.navigator = commonNavigator
        // Keeps the indicator in step when the user swipes vp_car.
        MagicIndicatorBinder.bind(car_indicator, vp_car)

        vp_car.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = fragmentList.size
            override fun getItem(position: Int): Fragment = fragmentList[position]
        }
        // For example, a "position" extra of 1 opens the owned car list.
        vp_car.currentItem = position
    }

    // Called by IndicatorTabAdapter when a tab is tapped, since this activity registered itself
    // with setOnItemClickListener.
    override fun onTabSelected(position: Int) {
        vp_car.currentItem = position
        this.position = position
    }

    /**
     * 进入时候打开的位置
     */
    @Autowired(name = "position")
    @JvmField
    var position = 0
}
