package com.galdanor.lib_business.room

import com.galdanor.lib_business.room.vo.RoomBgVo
import com.galdanor.lib_business.room.vo.RoomConsumeVo
import com.galdanor.lib_business.room.vo.RoomTagVo
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.lib_common.annotation.Keep
import com.galdanor.lib_common.common.ServiceResult

import io.reactivex.Flowable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit service for room endpoints. Every call returns a Flowable wrapping ServiceResult, so callers
 * subscribe to get the response. Nullable Long and String parameters are passed through as they
 * stand, and Retrofit leaves a field or query out when its value is null. The same uid and ticket
 * pair appears in most calls.
 */
@Keep
interface RoomApi {

    /**
     * 请求房间信息
     */
    @GET("room/get")
    fun requestRoomInfoFromService(
        @Query("uid") uid: Long?
    ): Flowable<ServiceResult<RoomVo>>

    /**
     * 开启房间
     */
    @FormUrlEncoded
    @POST("room/open")
    fun openRoom(
        @Field("uid") uid: Long?,
        @Field("ticket") ticket: String?,
        @Field("title") title: String?,
        @Field("roomPwd") roomPwd: String? = null,
        @Field("type") type: Int = 3,
        @Field("roomDesc") roomDesc: String? = null,
        @Field("backPic") backPic: String? = null,
        @Field("rewardId") rewardId: String? = null
    ): Flowable<ServiceResult<RoomVo>>


    /**
     * 关闭房间
     */
    @GET("room/close")
    fun roomClose(
        @Query("uid") uid: Long,
        @Query("ticket") ticket: String?
    ): Flowable<ServiceResult<Any>>


    /**
     * 用户进入房间
     */
    @FormUrlEncoded
    @POST("room/user/in")
    fun userInRoom(
        @Field("uid") uid: Long?,
        @Field("ticket") ticket: String?,
        @Field("roomUid") roomUid: Long?
    ): Flowable<ServiceResult<RoomVo>>


    /**
     * 用户离开房间
     */
    @FormUrlEncoded
    @POST("room/user/out")
    fun userOutRoom(
        @Field("uid") uid: Long?,
        @Field("roomUid") roomUid: Long?,
        @Field("ticket") ticket: String?
    ): Flowable<ServiceResult<Any>>


    /**
     * 开启/关闭麦位
     */
    @FormUrlEncoded
    @POST("room/mic/lockmic")
    fun openOrCloseMicroPhone(
        @Field("position") micPosition: Int,
        @Field("state") state: Int,
        @Field("roomUid") roomUid: Long?,
        @Field("ticket") ticket: String?,
        @Field("uid") uid: Long?
    ): Flowable<ServiceResult<String>>


    /**
     * 是否锁麦
     */
    @FormUrlEncoded
    @POST("room/mic/lockpos")
    fun lockOrNoMicroPhone(
        @Field("position") micPosition: Int,
        @Field("state") state: Int,
        @Field("roomUid") roomUid: Long?,
        @Field("ticket") ticket: String?,
        @Field("uid") uid: Long?
    ): Flowable<ServiceResult<String>>


    /**
     * 房主修改房间
     */
    @FormUrlEncoded
    @POST("room/setting/byowner")
    fun updateRoomInfo(
        @Field("title") title: String?,
        @Field("uid") roomUid: Long?,
        @Field("ticket") adminTicket: String?,
        @Field("roomPwd") roomPwd: String?,
        @Field("roomDesc") roomDesc: String?,
        @Field("backPic") backPic: String?,
        @Field("tagId") tag: Int?
    ): Flowable<ServiceResult<RoomVo>>


    /**
     * 管理员修改房间
     */
    @FormUrlEncoded
    @POST("room/setting/byadmin")
    fun updateByAdmin(
        @Field("adminUid") adminUid: Long?,
        @Field("title") title: String?,
        @Field("uid") roomUid: Long?,
        @Field("ticket") adminTicket: String?,
        @Field("roomDesc") roomDesc: String?,
        @Field("roomPwd") roomPwd: String?,
        @Field("backPic") backPic: String?,
        @Field("tagId") tag: Int?
    ): Flowable<ServiceResult<RoomVo>>


    /**
     * 查询房间所有标签
     */
    @GET("room/tag/all")
    fun queryRoomAllTag(): Flowable<ServiceResult<List<RoomTagVo>>>


    /**
     * 贡献榜
     */
    @GET("room/rank/get")
    fun getRoomConsumeList(
        @Query("uid") roomUid: Long?
    ): Flowable<ServiceResult<List<RoomConsumeVo>>>


    /**
     * 请求房间背景列表
     */
    @GET("room/background/list")
    fun queryRoomBackgrounds(
        @Query("pageNo") pageNum: Int,
        @Query("pageSize") pageSize: Int,
        @Query("uid") uid: Long?,
        @Query("ticket") ticket: String?
    ): Flowable<ServiceResult<List<RoomBgVo>>>


    /**
     * 设置房间背景
     */
    @FormUrlEncoded
    @POST("room/background/setting")
    fun setRoomBg(
        @Field("uid") uid: Long,
        @Field("resId") bgId: Int
    ): Flowable<ServiceResult<Int>>

}
