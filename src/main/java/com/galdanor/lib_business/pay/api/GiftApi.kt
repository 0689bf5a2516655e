/*
 * Declares the gift endpoints as a Retrofit interface. The endpoints list the gift options, send a
 * gift to one user or to several, and read a user's gift wall. Every call returns a ServiceResult
 * envelope through RxJava: a Single for the one-shot requests and a Flowable for the wall query.
 */
package com.galdanor.lib_business.pay.api

import com.galdanor.lib_business.gift.vo.GiftMulResultVo
import com.galdanor.lib_business.gift.vo.GiftOneResultVo
import com.galdanor.lib_business.gift.vo.GiftVo
import com.galdanor.lib_business.gift.vo.GiftWallVo
import com.galdanor.lib_common.annotation.Keep
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

@Keep
interface GiftApi {

    @GET("/gift/option/list")
    fun fetchGiftList(): Single<ServiceResult<List<GiftVo>>>

    @FormUrlEncoded
    @POST("/gift/send/multi")
    fun sendMulGift(@Field("uid") uid: Long,
                    @Field("targetUids") targetUids: String,
                    @Field("roomUid") roomUid: Long,
                    @Field("giftId") giftId: Int,
                    @Field("giftNum") giftNum: Int,
                    @Field("ticket") ticket: String): Single<ServiceResult<GiftMulResultVo>>

    /**
     * sendEnv defaults to 1 through Kotlin's default-argument helper. Because ticket follows it,
     * callers that rely on the default must pass ticket by name.
     */
    @FormUrlEncoded
    @POST("/gift/send/one")
    fun sendSingleGift(@Field("uid") uid: Long,
                       @Field("targetUid") targetUid: Long,
                       @Field("roomUid") roomUid: Long,
                       @Field("giftId") giftId: Int,
                       @Field("giftNum") giftNum: Int,
                       @Field("sendEnv") sendEnv: Byte = 1,
                       @Field("ticket") ticket: String): Single<ServiceResult<GiftOneResultVo>>

    @GET("user/wall/gift")
    fun getUserWallGift(@Query("uid") uid: Long, @Query("orderType") type: Int): Flowable<ServiceResult<List<GiftWallVo>>>

}
