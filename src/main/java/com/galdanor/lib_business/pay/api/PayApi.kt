/*
 * Declares the payment endpoints as a Retrofit interface. They cover charge options, withdrawal
 * account setup and cash redemption, diamond-to-gold exchange, and creating an Alipay order. Each
 * call returns a Single of a ServiceResult envelope. Calls made for a user send uid and ticket
 * together, as query parameters on GET and as form fields on POST.
 */
package com.galdanor.lib_business.pay.api

import com.galdanor.lib_business.pay.vo.DiamondBalanceVo
import com.galdanor.lib_business.pay.vo.DiamondToGoldItem
import com.galdanor.lib_business.pay.vo.PayItem
import com.galdanor.lib_business.pay.vo.WithdrawAccountVo
import com.galdanor.lib_business.pay.vo.WithdrawItem
import com.galdanor.lib_common.annotation.Keep
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

@Keep
interface PayApi {

    /**
     * The Kotlin parameter type is sent under the channel query key.
     */
    @GET("/charge/option/list")
    fun fetchChargeMenu(@Query("channel") type: Int): Single<ServiceResult<List<PayItem>>>

    //提现
    @GET("/withdraw/option/list")
    fun fetchWithdrawMenu(): Single<ServiceResult<List<WithdrawItem>>>

    @GET("/withdraw/account/info")
    fun getRedeemAccountInfo(@Query("uid") uid: Long, @Query("ticket") ticket: String): Single<ServiceResult<WithdrawAccountVo>>

    /**
     * Wire keys differ from parameter names here and in bindPhone. This call sends the phone
     * number under data, while bindPhone sends its data argument under phone.
     */
    @GET("/withdraw/sendcode/phone")
    fun sendBindPhoneAuthCode(@Query("uid") uid: Long,
                              @Query("data") phone: String,
                              @Query("ticket") ticket: String): Single<ServiceResult<Unit>>

    @FormUrlEncoded
    @POST("/withdraw/bind/phone")
    fun bindPhone(@Field("uid") uid: Long,
                  @Field("phone") data: String,
                  @Field("code") code: String,
                  @Field("ticket") ticket: String): Single<ServiceResult<Any>>

    @GET("/withdraw/sendcode/bfz")
    fun sendBindAliAccountAuthCode(@Query("uid") uid: Long,
                                   @Query("data") data: String,
                                   @Query("ticket") ticket: String): Single<ServiceResult<Unit>>

    /**
     * Like fetchAlipayOrderV2, this call posts its payload as desData together with a numeric
     * clientId, rather than as separate fields.
     */
    @FormUrlEncoded
    @POST("/withdraw/bind/bfz/v2")
    fun bindAliAccountV2(@Field("uid") uid: Long,
                         @Field("desData") data: String,
                         @Field("clientId") clientId: Long,
                         @Field("ticket") ticket: String): Single<ServiceResult<Unit>>

    /**
     * The response carries a DiamondBalanceVo. pid is a Long here but an Int in diamondToGold.
     */
    @FormUrlEncoded
    @POST("/withdraw/redeem/cash")
    fun redeemCash(@Field("uid") uid: Long,
                   @Field("pid") pid: Long,
                   @Field("ticket") ticket: String): Single<ServiceResult<DiamondBalanceVo>>

    @FormUrlEncoded
    @POST("/redeem/gold/charge")
    fun diamondToGold(@Field("uid") uid: Long,
                      @Field("pid") pid: Int,
                      @Field("ticket") ticket: String): Single<ServiceResult<Unit>>

    /**
     * The returned items' Int prodId matches the type that diamondToGold takes as pid.
     */
    @GET("/redeem/option/list")
    fun getRedeemGoldList(): Single<ServiceResult<List<DiamondToGoldItem>>>

    /**
     * The order comes back as a bare String inside ServiceResult.
     */
    @FormUrlEncoded
    @POST("/charge/alipay/create/v2")
    fun fetchAlipayOrderV2(@Field("uid") uid: Long,
                           @Field("desData") data: String,
                           @Field("clientId") clientId: Long,
                           @Field("ticket") ticket: String): Single<ServiceResult<String>>
}
