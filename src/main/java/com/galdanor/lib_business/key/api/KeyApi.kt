/*
 * Declares Retrofit calls that return RxJava Singles: two form-encoded POSTs whose replies come
 * wrapped in ServiceResult, one fetching a config payload as a String and one posting a data
 * string to get back a Long, plus a raw GET download.
 */
package com.galdanor.lib_business.key.api

import com.galdanor.lib_common.annotation.Keep
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

@Keep
interface KeyApi {

    @FormUrlEncoded
    @POST("/app/data/config")
    fun keys(
        @Field("clientId") clientId:Long,
        @Field("uid") uid:Long,
        @Field("ticket") ticket:String
    ): Single<ServiceResult<String>>

    @FormUrlEncoded
    @POST("/app/des/report")
    fun uploadDes(
        @Field("uid") uid:Long,
        @Field("data") data:String,
        @Field("ticket") ticket:String
    ): Single<ServiceResult<Long>>

    @GET
    fun download(@Url url: String): Single<ResponseBody>
}
