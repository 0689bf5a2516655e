package com.galdanor.lib_business.other

import com.galdanor.lib_common.annotation.Keep
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.g
import retrofit2.b.c
import retrofit2.b.e
import retrofit2.b.o

@Keep
interface OtherApi {

    /**
     * Form-encoded POST; every field is nullable and may be sent empty.
     */
    @o(a = "feedback/save")
    @e
    fun feedback(@c(a = "uid")uid : Long?,
                 @c(a = "content")content : String?,
                 @c(a = "contact")contact : String?,
                 @c(a = "imgUrl")imgUrl : String?,
                 @c(a = "ticket")ticket : String?) : g<ServiceResult<Any>>
}
