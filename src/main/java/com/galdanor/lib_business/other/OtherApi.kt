/*
 * Retrofit definition of the feedback submission: a form-encoded POST to feedback/save with uid,
 * content, contact, imgUrl and ticket fields, returning a Flowable of the wrapped server result.
 */
package com.galdanor.lib_business.other

import com.galdanor.lib_common.annotation.Keep
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

@Keep
interface OtherApi {

    @POST("feedback/save")
    @FormUrlEncoded
    fun feedback(@Field("uid")uid : Long?,
                 @Field("content")content : String?,
                 @Field("contact")contact : String?,
                 @Field("imgUrl")imgUrl : String?,
                 @Field("ticket")ticket : String?) : Flowable<ServiceResult<Any>>
}
