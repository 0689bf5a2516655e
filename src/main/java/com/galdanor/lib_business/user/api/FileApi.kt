package com.galdanor.lib_business.user.api

import com.galdanor.lib_business.user.vo.UserPhotoVo
import com.galdanor.lib_common.annotation.Keep
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Photo endpoints are form-encoded POSTs; both carry uid plus ticket, and each call returns a Flowable
 * stream wrapping ServiceResult.
 */
@Keep
interface FileApi {

    /**
     * save photo
     */
    @FormUrlEncoded
    @POST("photo/save")
    fun photoSave(@Field("uid") uid: Long, @Field("photoStr") photoStr: String, @Field("ticket") ticket: String): Flowable<ServiceResult<UserPhotoVo>>


    /**
     * delete photo
     */
    @FormUrlEncoded
    @POST("photo/del")
    fun photoDel(@Field("uid") uid: Long, @Field("pid") id: Long, @Field("ticket") ticket: String): Flowable<ServiceResult<Long>>


}
