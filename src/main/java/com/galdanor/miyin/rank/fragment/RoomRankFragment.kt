/*
 * Ranking page that requests time value 3, the third page in RankActivity, under the month tab.
 * Its Factory builds it with the dataType argument that BaseRankFragment reads back.
 */
package com.galdanor.miyin.rank.fragment

import android.os.Bundle
import com.galdanor.lib_business.config.ParamConstants

class RoomRankFragment : BaseRankFragment() {

    /**
     * Also passed to RankAdapter as its spanCount.
     */
    override fun getRankType(): Int = 3

    override fun loadData() {
        fetchRank(3)
    }

    class Factory {

        fun newInstance(dataType: Int): RoomRankFragment {
            val fragment = RoomRankFragment()
            val bundle = Bundle()
            bundle.putInt(ParamConstants.getDataTypeName(), dataType)
            fragment.arguments = bundle
            return fragment
        }

    }

    companion object {

        @JvmField
        val FACTORY = Factory()

    }

}
