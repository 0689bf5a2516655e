/*
 * Groups banners, recommended rooms and hot rooms into one payload with non-null lists.
 */
package com.galdanor.lib_business.home.vo

import com.galdanor.lib_business.room.vo.RoomVo

data class HomeVo(
    val banners: List<BannerVo>,
    val recomRooms: List<RoomVo>,
    val hotRooms: List<RoomVo>

)
