/*
 * Ranking page that requests time value 2, the second page in RankActivity, under the week tab.
 * Its Factory builds it with the dataType argument that BaseRankFragment reads back.
 */
package com.galdanor.miyin.rank.fragment

import android.os.Bundle
import com.galdanor.lib_business.config.ParamConstants

class RichRankFragment : BaseRankFragment() {

    /**
     * Also passed to RankAdapter as its spanCount.
     */
    override fun getRankType(): Int = 2

    override fun loadData() {
        fetchRank(2)
    }

    class Factory {

        fun newInstance(dataType: Int): RichRankFragment {
            val fragment = RichRankFragment()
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
