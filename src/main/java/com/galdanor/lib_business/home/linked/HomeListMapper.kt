/*
 * Converts a successful home feed result into a flat list of display rows: an optional banner row,
 * an optional recommendation row, then hot rooms grouped three per row. A title row goes before
 * the hot rooms on page 1 only. A failed result is passed on with its code and message and no
 * data. The page given to the constructor only decides whether the title is added.
 */
package com.galdanor.lib_business.home.linked

import cn.velrovo.utilscore.util.CollectionUtils
import com.galdanor.lib_business.home.vo.HomeItem
import com.galdanor.lib_business.home.vo.HomeVo
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.functions.Function

/**
 * Description: 处理首页数据，将返回的HomeVo格式化为HomeItem可显示的数据
 */

class HomeListMapper : Function<ServiceResult<HomeVo>, ServiceResult<ArrayList<HomeItem>>> {


    private var page: Int? = 1

    constructor(page: Int?) {
        this.page = page
    }

    @Throws(Exception::class)
    override fun apply(t: ServiceResult<HomeVo>): ServiceResult<ArrayList<HomeItem>> {
        return toHomeItems(t)
    }

    private fun toHomeItems(t: ServiceResult<HomeVo>): ServiceResult<ArrayList<HomeItem>> {
        if (t.isSuccess) {
            val homeItems = ArrayList<HomeItem>()
            //添加banner数据
            if (!CollectionUtils.isEmpty(t.data?.banners)) {
                val homeItem = HomeItem(HomeItem.BANNER, null, null, bannerList = t.data?.banners)
                homeItems.add(homeItem)
            }

            //添加推荐列表
            if (!CollectionUtils.isEmpty(t.data?.recomRooms)) {
                val homeItem = HomeItem(HomeItem.RECOMMEND, recomList = t.data?.recomRooms)
                homeItems.add(homeItem)
            }

            //热门列表，每3个房间合成一个HomeItem
            if (!CollectionUtils.isEmpty(t.data?.hotRooms)) {
                val hotRooms = t.data?.hotRooms
                val hotTotalSize = hotRooms?.size

                val hotHomeItems = ArrayList<HomeItem>()
                var rowRooms: ArrayList<RoomVo>? = null
                var item: HomeItem? = null

                // Worked example: 7 hot rooms give rows [0,1,2], [3,4,5] and [6], and 5 rooms give
                // [0,1,2] and [3,4]. A row is added when its third room arrives or when the list
                // ends.
                for (i in 0 until hotTotalSize!!) {
                    val mod = i % 3
                    when (mod) {
                        0 -> {
                            rowRooms = arrayListOf()
                            item = HomeItem(HomeItem.NORMAL)
                            rowRooms.add(hotRooms!![i])
                            // A lone last room, whose index is divisible by 3, closes its row at
                            // once.
                            if (i == hotTotalSize - 1) {
                                item.normalList = (rowRooms)
                                hotHomeItems.add(item)
                            }
                        }

                        else -> {
                            if (rowRooms != null) {
                                rowRooms.add(hotRooms!![i])
                                if (item != null) {
                                    // Ending at mod 1 closes a two-room row; ending at mod 2 is
                                    // covered by the branch below.
                                    if (i == hotTotalSize - 1 && mod == 1) {
                                        //最后一个，且只添加了一个
                                        item.normalList = (rowRooms)
                                        hotHomeItems.add(item)
                                    } else if (mod == 2) {
                                        item.normalList = (rowRooms)
                                        hotHomeItems.add(item)
                                    }
                                }
                            }
                        }
                    }
                }

                // The title is inserted at index 0 of the hot rows only, so it sits after the
                // banner and recommendation rows.
                if (page == 1) {
                    //只有第一页有标题
                    hotHomeItems.add(0, HomeItem(HomeItem.NORMAL_TITLE))
                }
                homeItems.addAll(hotHomeItems)
            }

            // The code is reset to SUCCESS and the message dropped; if all three sections are
            // empty, an empty list is returned.
            return ServiceResult(ServiceResult.SUCCESS, null, homeItems)
        }

        return ServiceResult(t.code, t.message)
    }
}
