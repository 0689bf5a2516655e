/*
 * Declares the Retrofit endpoints for cars: a paged GET of cars on sale, plus form-encoded POSTs
 * that list a user's owned cars, buy or renew one, and mark one as in use. Each call returns a
 * Flowable of ServiceResult, which CarRepository wraps with threading and null checks.
 */
package com.galdanor.lib_business.car

import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.lib_common.annotation.Keep
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

@Keep
interface CarApi {

    @GET("car/goods/list")
    fun requestShopCars(@Query("pageNum") pageNum: Int,
                         @Query("pageSize") pageSize: Int): Flowable<ServiceResult<List<CarVo>>>

    /**
     * This path starts with a slash, unlike the others, so Retrofit resolves it from the host root
     * instead of under any path in the base URL.
     */
    @POST("/car/carport/list")
    @FormUrlEncoded
    fun requestMyCars(@Field("ticket") ticket: String,
                       @Field("uid") uid: Long): Flowable<ServiceResult<List<CarVo>>>

    /**
     * The same endpoint serves both a first purchase and a renewal. The reply carries the
     * resulting CarVo.
     */
    @POST("car/purchase/pay")
    @FormUrlEncoded
    fun buyOrRenewCar(@Field("uid") uid: Long,
                       @Field("ticket") ticket: String,
                       @Field("carId") carId: Int): Flowable<ServiceResult<CarVo>>

    /**
     * 用车
     */
    @FormUrlEncoded
    @POST("car/carport/use")
    fun userCar(@Field("uid") uid: Long,
                 @Field("ticket") ticket: String,
                 @Field("carId") carId: Int): Flowable<ServiceResult<Long>>
}
