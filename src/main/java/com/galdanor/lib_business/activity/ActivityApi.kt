/*
 * Declares the Retrofit endpoints for the home and room activity banners and the general rank
 * list, each returning a Flowable of ServiceResult.
 */
package com.galdanor.lib_business.activity

import com.galdanor.lib_business.activity.vo.ActivityVo
import com.galdanor.lib_business.home.vo.RankVo
import com.galdanor.lib_common.annotation.Keep
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

@Keep
interface ActivityApi {

    @GET("activity/bar/home")
    fun queryHomeActivity(): Flowable<ServiceResult<ActivityVo>>

    @GET("activity/bar/room")
    fun queryRoomActivity(): Flowable<ServiceResult<ActivityVo>>

    /**
     * Sends the three arguments unchanged as form-encoded fields named timeType, dataType and
     * size.
     */
    @FormUrlEncoded
    @POST("rank/general/list")
    fun requestRank(@Field("timeType") timeType: Int, @Field("dataType") dataType: Int, @Field("size") size: Int)
            : Flowable<ServiceResult<List<RankVo>>>
}
