/*
 * Retrofit declarations for two paged record queries, each sending form-encoded POST fields and
 * returning an RxJava stream of ServiceResult<RecordsWrapper>.
 */
package com.galdanor.lib_business.bill.api

import com.galdanor.lib_business.bill.vo.RecordsWrapper
import com.galdanor.lib_common.annotation.Keep
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

@Keep
interface BillApi {

    /**
     * The leading slash makes Retrofit resolve this path from the host root, ignoring any path in
     * the base URL.
     */
    @POST("/billrecord/get")
    @FormUrlEncoded
    fun queryBill(
            @Field("uid") uid: Long,
            @Field("type") type: Byte,
            @Field("date") date: Long,
            @Field("pageNo") pageNo: Int,
            @Field("pageSize") pageSize: Int,
            @Field("ticket") ticket: String
    ): Single<ServiceResult<RecordsWrapper>>

    /**
     * Without a leading slash, this path resolves under the base URL's path.
     */
    @FormUrlEncoded
    @POST("car/record/get")
    fun queryCarRecord(
            @Field("uid") uid: Long,
            @Field("ticket") ticket: String,
            @Field("date") date: Long,
            @Field("pageNo") pageNo: Int,
            @Field("pageSize") pageSize: Int
    ): Flowable<ServiceResult<RecordsWrapper>>


}
