/*
 * Ranking page that requests time value 1, the first page in RankActivity, under the today tab.
 * Its Factory builds it with the dataType argument that BaseRankFragment reads back.
 */
package com.galdanor.miyin.rank.fragment

import android.os.Bundle
import com.galdanor.lib_business.config.ParamConstants

class StarRankFragment : BaseRankFragment() {

    /**
     * Also passed to RankAdapter as its spanCount.
     */
    override fun getRankType(): Int = 1

    override fun loadData() {
        fetchRank(1)
    }

    class Factory {

        fun newInstance(dataType: Int): StarRankFragment {
            val fragment = StarRankFragment()
            val bundle = Bundle()
            bundle.putInt(ParamConstants.getDataTypeName(), dataType)
            fragment.arguments = bundle
            return fragment
        }

    }

    companion object {

        @JvmField
        val FACTORY: Factory = Factory()

    }

}
