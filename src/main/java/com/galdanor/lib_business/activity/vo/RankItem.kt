package com.galdanor.lib_business.activity.vo

import com.galdanor.lib_business.home.vo.RankVo

/**
 * One list row: topRanks is filled for a topRankType row, normalRank for a normalRankType row.
 */
data class RankItem(val topRanks: List<RankVo>?, //前三名
                    val normalRank: RankVo?, //常规列表
                    val itemType: Int = normalRankType) {
    companion object {
        val topRankType = 10
        val normalRankType = 11
        val defaultType = 12
    }
}
