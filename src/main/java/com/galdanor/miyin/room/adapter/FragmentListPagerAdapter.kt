/*
 * Serves a fixed list of fragments to a ViewPager: getItem returns the stored fragment at that
 * position, and the page count is the list size.
 */
package com.galdanor.miyin.room.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import java.util.ArrayList

class FragmentListPagerAdapter(fm: FragmentManager, fragmentList: ArrayList<Fragment>) : FragmentPagerAdapter(fm) {

    private var fragments: List<Fragment>? = fragmentList

    override fun getItem(position: Int): Fragment {
        return fragments?.get(position)!!
    }

    override fun getCount(): Int {
        return fragments?.size!!
    }
}
