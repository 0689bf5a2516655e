/*
 * Shows a ranking screen reached through the "/rank/main" route. The route extras choose which
 * ranking to show (dataType, which also picks the title) and which page opens first (timeType).
 * Three fragments, each built with the same dataType, sit in a three-page ViewPager whose tab
 * strip reads today, week and month. Selecting a tab logs a statistics event for the current
 * dataType and then switches the pager. onCreate ends by selecting the tab for timeType.
 */
package com.galdanor.miyin.rank

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.baidu.mobstat.StatService
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.rank.fragment.RichRankFragment
import com.galdanor.miyin.rank.fragment.RoomRankFragment
import com.galdanor.miyin.rank.fragment.StarRankFragment
import com.galdanor.miyin.user.adapter.IndicatorTabAdapter
import com.galdanor.miyin.user.adapter.IndicatorTabAdapter.OnTabClickListener
import com.galdanor.miyin.user.widget.CommonNavigator
import com.galdanor.miyin.user.widget.MagicIndicatorBinder
import kotlinx.android.synthetic.main.activity_my_account.*

@Route(path = "/rank/main")
class RankActivity : BaseActivity(), OnTabClickListener {

    // Filled from the route extras "dataType" and "timeType"
    @JvmField
    @Autowired
    var dataType: Int = 1

    @JvmField
    @Autowired
    var timeType: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before anything below reads dataType or timeType; until then both hold their
        // default of 1.
        ARouter.getInstance().inject(this)
        // 区分星级，贵族，房间
        val titles = resources.getStringArray(R.array.rank_titles)
        // dataType is 1-based here, so dataType 3 shows the third entry of rank_titles; it must
        // lie between 1 and the array's length.
        tv_title.text = titles[dataType - 1]
        iv_back.setOnClickListener { finish() }
        fragments.add(StarRankFragment.FACTORY.newInstance(dataType))
        fragments.add(RichRankFragment.FACTORY.newInstance(dataType))
        fragments.add(RoomRankFragment.FACTORY.newInstance(dataType))
        val indicatorTitles = ArrayList<String>()
        indicatorTitles.add(resources.getString(R.string.rank_today))
        indicatorTitles.add(resources.getString(R.string.rank_week))
        indicatorTitles.add(resources.getString(R.string.rank_month))
        val commonNavigator = CommonNavigator(this)
        commonNavigator.adjustMode = true
        val indicatorAdapter = IndicatorTabAdapter(this, indicatorTitles, 0)
        indicatorAdapter.setOnItemClickListener(this)
        commonNavigator.adapter = indicatorAdapter
        mi_indicator.navigator = commonNavigator
        MagicIndicatorBinder.bind(mi_indicator, vp_account)
        // With three pages, a limit of 3 keeps every page's view alive, so swiping back never
        // rebuilds a page or repeats the load its onViewCreated starts.
        vp_account.offscreenPageLimit = 3
        vp_account.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment = fragments[position]
            // Fixed at 3 to match the three fragments added above, since position indexes straight
            // into that list.
            override fun getCount(): Int = 3
        }
        // Opens the page for the requested time and logs it as a tab tap would: timeType 1 selects
        // index 0, and timeType 3 selects index 2.
        onTabSelected(timeType - 1)
    }

    // Created with the instance, before onCreate runs, even though it is declared below it.
    private val fragments = ArrayList<Fragment>(3)

    // index is the 0-based tab, and the event carries it as a 1-based timeType, so index 1 sends
    // "2". A dataType outside 1 to 3 logs nothing but still switches the page.
    override fun onTabSelected(index: Int) {
        val map = HashMap<String, String>(1)
        map["timeType"] = (index + 1).toString()
        when (dataType) {
            // 星光币排行榜
            1 -> StatService.onEvent(this, "page_rank_star", "page_rank_star", 1, map)
            // 财富榜
            2 -> StatService.onEvent(this, "page_rank_rich", "page_rank_rich", 1, map)
            // 房间
            3 -> StatService.onEvent(this, "page_rank_room", "page_rank_room", 1, map)
        }
        vp_account.currentItem = index
    }

    override fun getLayoutId(): Int = R.layout.activity_my_account
}
