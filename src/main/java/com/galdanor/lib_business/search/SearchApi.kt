/*
 * Declares the Retrofit endpoints for searching rooms by keyword and for fetching hot search
 * words, each returning a Flowable of a ServiceResult-wrapped list.
 */
package com.galdanor.lib_business.search

import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.lib_common.annotation.Keep
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import retrofit2.http.GET
import retrofit2.http.Query

@Keep
interface SearchApi {

    @GET("search/room")
    fun searchRoom(@Query("key") key: String?): Flowable<ServiceResult<List<RoomVo>>>

    @GET("search/hotwords")
    fun searchHotWords(@Query("size") size: Int?): Flowable<ServiceResult<List<String>>>
}
