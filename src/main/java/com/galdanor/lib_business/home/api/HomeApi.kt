/*
 * Declares the Retrofit GET endpoints for the paged hot home feed and the discover page; both
 * return an RxJava Observable of the server result, and a null uid, page number or page size is
 * left out of the query.
 */
package com.galdanor.lib_business.home.api

import com.galdanor.lib_business.home.vo.DiscoverVo
import com.galdanor.lib_business.home.vo.HomeVo
import com.galdanor.lib_common.annotation.Keep
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

@Keep
interface HomeApi {

    /**
     * 获取首页数据
     */
    @GET(value = "home/hot")
    fun requestHomeData(@Query(value = "uid") uid: Long?,
                        @Query(value = "pageNum") pageNum: Int?,
                        @Query(value = "pageSize") pageSize: Int?): Observable<ServiceResult<HomeVo>>

    /**
     * 获取发现数据
     */
    @GET(value = "discover/home")
    fun requestDiscoverData(): Observable<ServiceResult<DiscoverVo>>
}
