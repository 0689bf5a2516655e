/*
 * Declares the Retrofit calls used at start-up: one fetches the init data, and the other downloads
 * any absolute URL as a raw body.
 */
package com.galdanor.lib_business.init.api

import com.galdanor.lib_business.init.vo.InitVo
import com.galdanor.lib_common.annotation.Keep
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Url

@Keep
interface SplashApi {
    /**
     * app初始化接口
     */
    @GET("/app/init")
    fun init(): Single<ServiceResult<InitVo>>

    /**
     * 根据地址下载
     */
    @GET
    fun download(@Url url: String): Single<ResponseBody>
}
