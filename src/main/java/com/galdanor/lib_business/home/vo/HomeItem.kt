/*
 * Bundles an integer row type with optional room and banner lists and a page number defaulting to
 * 1.
 */
package com.galdanor.lib_business.home.vo

import com.galdanor.lib_business.room.vo.RoomVo

data class HomeItem(
    val itemType: Int,
    var recomList: List<RoomVo>? = null,
    var normalList: List<RoomVo>? = null,
    var bannerList: List<BannerVo>? = null,
    var page: Int? = 1
) {
    /**
     * These are plain vals rather than const, so each read goes through a getter.
     */
    companion object {
        val BANNER = 1
        val RECOMMEND = 2
        val NORMAL = 3
        val NORMAL_TITLE = 4
    }
}
