/*
 * Declares Retrofit service calls for sign-up, login, tickets, profile updates and follow/fan
 * lists, with the implementation generated by Retrofit from the annotations. GET methods send
 * their arguments as URL query parameters, and the @FormUrlEncoded POST methods send them as form
 * fields. Every call returns a Flowable of ServiceResult wrapping the typed payload, so callers
 * subscribe and unwrap ServiceResult themselves. Most user-specific calls take the uid together
 * with a ticket string. requestTicket exchanges an issue type and access token for a TicketInfo,
 * and logout sends an access token back.
 */
package com.galdanor.lib_business.user.api

import com.galdanor.lib_business.user.vo.AccountInfo
import com.galdanor.lib_business.user.vo.TicketInfo
import com.galdanor.lib_business.user.vo.User
import com.galdanor.lib_business.user.vo.WalletInfo
import com.galdanor.lib_common.annotation.Keep
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

@Keep
interface UserApi {

    /*--------------------------------登录注册相关 start---------------------------------------*/

    /**
     * 获取用户信息
     * @return User
     */
    @GET("user/get")
    fun getUserByUid(@Query("uid") uid: Long): Flowable<ServiceResult<User>>

    /**
     * 获取用户钱包信息
     * @return WalletInfo
     */
    @GET("purse/get")
    fun getMySelfWalletInfo(@Query("uid") uid: Long, @Query("ticket") ticket: String): Flowable<ServiceResult<WalletInfo>>

    /**
     * 帐号注册
     * @param linkedmeChannel 渠道号
     * @param os
     */
    @FormUrlEncoded
    @POST("account/signup")
    fun register(@Field("phone") phone: String,
                 @Field("smsCode") smsCode: String,
                 @Field("password") password: String,
                 @Field("linkedmeChannel") linkedmeChannel: String? = null,
                 @Field("os") os: String = "android"): Flowable<ServiceResult<Int>>

    /**
     * 通过接口申请短信验证码
     */
    @GET("account/sendcode/v2")
    fun requestSMSCodeV2(@Query("data") mobileArguments: String): Flowable<ServiceResult<Any>>

    /**
     * 第三方登陆
     */
    @FormUrlEncoded
    @POST("account/third/login")
    fun loginByThird(@Field("parameter") mobileArguments: String): Flowable<ServiceResult<AccountInfo>>

    /**
     * 第三方登陆-不是第一次
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun loginByBody(@Field("phone") phone: String,
                    @Field("username") username: String,
                    @Field("password") password: String,
                    @Field("client_id") clientId: String,
                    @Field("grant_type") grantType: String,
                    @Field("client_secret") clientSecret: String): Flowable<ServiceResult<AccountInfo>>


    /**
     * 判断是否是新用
     */
    @FormUrlEncoded
    @POST("user/login/isfirst")
    fun isNewUser(@Field("uid") uid: Long, @Field("ticket") ticket: String): Flowable<ServiceResult<Int>>

    /**
     * 检测用户是否绑定手机号
     */
    @GET("user/phone/hadbind")
    fun isBindPhone(@Query("uid") uid: Long?, @Query("ticket") ticket: String): Flowable<ServiceResult<Any>>

    /**
     * 请求ticket 接口
     */
    @GET("account/ticket")
    fun requestTicket(@Query("issueType") issueType: String, @Query("accToken") accToken: String?): Flowable<ServiceResult<TicketInfo>>


    /**
     * 初始化用户
     */
    @FormUrlEncoded
    @POST("user/init")
    fun initUser(@Field("uid") uid: Long,
                 @Field("gender") gender: Int,
                 @Field("shareUid") shareUid: String?,
                 @Field("shareRoom") shareRoom: String?,
                 @Field("linkedmeChannel") linkedmeChannel: String?,
                 @Field("ticket") ticket: String?
    ): Flowable<ServiceResult<Any>>

    /**
     * 绑定手机号
     */
    @FormUrlEncoded
    @POST("withDraw/phone")
    fun bindPhone(@Field("phone") phone: String?, @Field("uid") uid: Long?, @Field("ticket") ticket: String?, @Field("code") code: String?): Flowable<ServiceResult<Any>>

    /**
     * 重置密码
     */
    @FormUrlEncoded
    @POST("account/pwd/reset")
    fun requestResetPwd(@Field("phone") phone: String,
                        @Field("smsCode") smsCode: String,
                        @Field("newPwd") newPwd: String): Flowable<ServiceResult<Any>>

    /**
     * 更新用户信息
     */
    @FormUrlEncoded
    @POST("user/update")
    fun updateUser(@Field("uid") uid: Long,
                   @Field("miyinNo") miyinNo: String?,
                   @Field("ticket") ticket: String?,
                   @Field("nick") nick: String?,
                   @Field("avatar") avatar: String?,
                   @Field("userDesc") userDesc: String?,
                   @Field("userVoice") userVoice: String?,
                   @Field("hobby") hobby: String?,
                   @Field("birth") birth: String?,
                   @Field("gender") gender: Int?
    ): Flowable<ServiceResult<User>>

    /**
     * 退出登陆
     */
    @FormUrlEncoded
    @POST("account/logout")
    fun logout(@Field("accToken") accToken: String?): Flowable<ServiceResult<Any>>
    /*--------------------------------登录注册相关 end---------------------------------------*/

    /*--------------------------------关注/粉丝相关 start---------------------------------------*/
    /**
     * 关注用户
     */
    @FormUrlEncoded
    @POST("fans/follow")
    fun follow(@Field("uid") uid: Long,
               @Field("idolUid") idolUid: Long,
               @Field("type") type: Int,
               @Field("ticket") ticket: String
    ): Flowable<ServiceResult<Any>>

    /**
     * 是否关注用户
     */
    @GET("fans/isfollow")
    fun isFollow(@Query("uid") uid: Long,
                 @Query("idolUid") idolUid: Long
    ): Flowable<ServiceResult<Boolean>>

    /**
     * 关注用户列表
     */
    @GET("fans/idol/list")
    fun attentionList(@Query("uid") uid: Long,
                      @Query("pageNo") pageNo: Int,
                      @Query("pageSize") pageSize: Int
    ): Flowable<ServiceResult<List<User>>>

    /**
     * 粉丝用户列表
     */
    @GET("fans/fans/list")
    fun fanList(@Query("uid") uid: Long,
                @Query("pageNo") pageNo: Int,
                @Query("pageSize") pageSize: Int
    ): Flowable<ServiceResult<List<User>>>

    /*--------------------------------关注/粉丝相关 end---------------------------------------*/
}
