package com.galdanor.lib_business.activity.vo

import com.galdanor.lib_business.home.vo.RankVo

/**
 * One list row: topRanks is filled for a TOP_RANK_TYPE row, normalRank for a NORMAL_RANK_TYPE row.
 */
data class RankItem(val topRanks: List<RankVo>?, //前三名
                    val normalRank: RankVo?, //常规列表
                    val itemType: Int = NORMAL_RANK_TYPE) {
    companion object {
        val TOP_RANK_TYPE = 10
        val NORMAL_RANK_TYPE = 11
        val DEFAULT_TYPE = 12
    }
}
