package com.galdanor.lib_business.home.vo

/**
 * Description: 发现页数据
 */
data class DiscoverVo(
        var starList: List<RankVo>,
        var richList: List<RankVo>,
        var roomList: List<RankVo>,
        var dynamicList: List<DynamicVo>
)
