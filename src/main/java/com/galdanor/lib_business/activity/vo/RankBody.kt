/*
 * Carries the ranking query parameters, with paging defaulting to page 1 and 100 rows.
 */
package com.galdanor.lib_business.activity.vo

data class RankBody(val timeType: Int,
                    val dataType: Int,
                    val page: Int = 1, // 分页页数
                    val pageSize: Int = 100 // 单页返回条数
)
