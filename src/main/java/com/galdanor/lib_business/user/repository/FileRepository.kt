/*
 * Wraps photo deletion, photo saving and image upload as RxJava Flowables that emit ServiceResult
 * values. deletePhoto and savePhoto check their arguments and forward to FileApi on the io
 * scheduler, observing on the main thread; bad input gives a single paramError result without any
 * network call. uploadImage first waits for the key store from KeyCenter, then builds a signed
 * upload token on the device, optionally re-encodes the image as JPEG, and uploads it through the
 * one UploadManager made in init. It emits progress results and then one final result.
 */
package com.galdanor.lib_business.user.repository

import android.graphics.Bitmap
import cn.velrovo.utilscore.UtilsCore
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.google.gson.JsonObject
import com.galdanor.lib_business.key.KeyCenter
import com.galdanor.lib_business.user.DataProvider
import com.galdanor.lib_business.user.api.FileApi
import com.galdanor.lib_business.user.vo.UserPhotoVo
import com.galdanor.lib_common.base.repository.Repository
import com.galdanor.lib_common.common.ServiceResult
import com.qiniu.android.common.AutoZone
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.qiniu.android.utils.UrlSafeBase64
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class FileRepository : Repository {
    companion object {
        /**
         * Created lazily on first access, which runs init, so UtilsCore must already hold a
         * context by then.
         */
        val INSTANCE: FileRepository by lazy { FileRepository() }
    }

    private val fileApi: FileApi
    private lateinit var uploadManager: UploadManager

    init {
        val context = UtilsCore.get().context
        fileApi = DataProvider.getInstance(context).provideFileApi()
        // Chunk size is 2 * 1024 * 1024 = 2097152 bytes. When the miyin.upload.host property is
        // unset, uploads use https and AutoZone; otherwise they use that single fixed host over
        // http.
        val configuration = Configuration.Builder()
                .chunkSize(2 * 1024 * 1024)        // 分片大小 2M
                .putThreshhold(0)            // 启用分片上传阀值
                .connectTimeout(10)            // 链接超时（秒）
                .useHttps(System.getProperty("miyin.upload.host") == null)            // 是否使用https上传域名; the host named by miyin.upload.host is plain http
                .responseTimeout(60)            // 服务器响应超时（秒）
                .zone(System.getProperty("miyin.upload.host")?.let { FixedZone(arrayOf(it)) } ?: AutoZone.autoZone)        // 设置区域; the setting miyin.upload.host (host:port) names the upload host
                .build()
        uploadManager = UploadManager(configuration)
    }

    fun deletePhoto(uid: Long?, pid: Long?, token: String?): Flowable<ServiceResult<Long>> {
        // All three ids must be non-null; a single null short-circuits to paramError.
        return if (uid != null && token != null && pid != null) {
            fileApi.photoDel(uid, pid, token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        } else {
            Flowable.just(ServiceResult.paramError())
        }
    }

    /**
     * 保存照片
     */
    fun savePhoto(uid: Long?, key: String?, token: String?): Flowable<ServiceResult<UserPhotoVo>> {
        // Besides the null checks, an empty key is also rejected as paramError.
        return if (uid != null && token != null && key != null && key.isNotEmpty()) {
            fileApi.photoSave(uid, key, token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        } else {
            Flowable.just(ServiceResult.paramError())
        }
    }

    /**
     * A width or height of 0 means the original size along that axis; both are used only when
     * compress is true.
     */
    fun uploadImage(path: String?, compress: Boolean = false, width: Int = 0, height: Int = 0): Flowable<ServiceResult<UserPhotoVo>> {
        // 先取得七牛密钥，再上传文件
        return KeyCenter.sInstance.getKeyStore().toFlowable()
                .flatMap {
                    Flowable.create(FlowableOnSubscribe<ServiceResult<UserPhotoVo>> { e ->
                        try {
                            if (path == null || path.isEmpty()) {
                                e.onNext(ServiceResult.paramError())
                                e.onComplete()
                                return@FlowableOnSubscribe
                            }
                            val file = File(path)
                            if (!file.exists()) {
                                e.onNext(ServiceResult<UserPhotoVo>(code = 100000, message = "文件不存在，上传失败!"))
                                e.onComplete()
                                return@FlowableOnSubscribe
                            }

                            // This stays null when compress is false or JPEG encoding returns
                            // false, and then the original file is uploaded unchanged.
                            var filePath: ByteArray? = null
                            if (compress) {
                                val context = UtilsCore.get().context
                                // The blocking get() is allowed only because this runs on the io
                                // scheduler; Glide rejects it on the main thread.
                                val value = Glide.with(context) //实例化
                                        .asBitmap()
                                        .load(file)
                                        .submit(if (width == 0) Target.SIZE_ORIGINAL else width, if (height == 0) Target.SIZE_ORIGINAL else height)//图片大小规格
                                        .get() as Bitmap
                                val outputStream = ByteArrayOutputStream()
                                // Any source format is re-encoded as JPEG at quality 70.
                                val quality = 70
                                if (value.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)) {
                                    filePath = outputStream.toByteArray()
                                }
                            }

                            val json = JsonObject()
                            // The deadline is in epoch seconds, one hour ahead: a clock of
                            // 1700000000000 ms gives 1700000000 + 3600 = 1700003600.
                            json.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600)
                            json.addProperty("scope", "miyin-img")
                            val putPolicy = json.toString().toByteArray()
                            val encodedPutPolicy = UrlSafeBase64.encodeToString(putPolicy)
                            // The signature is the HMAC-SHA1 of the already-encoded policy string,
                            // keyed with the secret key and then URL-safe base64 encoded. A
                            // missing key makes !! throw, and the catch below turns that into an
                            // upload failure.
                            val sign = UrlSafeBase64.encodeToString(hmacSha1(encodedPutPolicy, it.qiniuSecretKey!!))
                            // 上传凭证：AccessKey:签名:编码后的上传策略
                            val upToken = it.qiniuAccessKey!! + ":" + sign + ":" + encodedPutPolicy

                            // Every callback emits a SUCCESS result that carries only
                            // uploadProgress, so subscribers tell progress from the final result
                            // by the presence of photoUrl. For example, percent 0.456 becomes 45.
                            val progressHandler = UpProgressHandler { key, percent ->
                                e.onNext(ServiceResult<UserPhotoVo>(code = ServiceResult.SUCCESS, message = "", data = UserPhotoVo(uploadProgress = (percent * 100).toInt())))
                            }
                            // The key passed to syncPut is null, so the stored key comes back in
                            // the response and is read below.
                            val uploadOptions = UploadOptions(null, null, false, progressHandler, null)
                            val responseInfo = if (filePath != null) {
                                uploadManager.syncPut(filePath, null, upToken, uploadOptions)
                            } else {
                                uploadManager.syncPut(file, null, upToken, uploadOptions)
                            }
                            // Success needs both an OK status and a response JSON with "key". The
                            // URL is the miyin.image.url base, or its default, followed by that
                            // key and the "?imageslim" suffix.
                            if (responseInfo.isOK) {
                                if (responseInfo.response != null && responseInfo.response.has("key")) {
                                    val src = System.getProperty("miyin.image.url", "https://img.cdn.example/") + responseInfo.response.getString("key") + "?imageslim"
                                    e.onNext(ServiceResult<UserPhotoVo>(code = ServiceResult.SUCCESS, message = "", data = UserPhotoVo(photoUrl = src, uploadProgress = 100)))
                                    e.onComplete()
                                } else {
                                    e.onNext(ServiceResult<UserPhotoVo>(code = 100001, message = "上传失败!", data = null))
                                    e.onComplete()
                                }
                            } else {
                                // A non-OK response passes the transport status code and error
                                // text through unchanged.
                                e.onNext(ServiceResult<UserPhotoVo>(code = responseInfo.statusCode, message = responseInfo.error, data = null))
                                e.onComplete()
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            e.onNext(ServiceResult<UserPhotoVo>(code = 100001, message = "上传失败!", data = null))
                            e.onComplete()
                        }
                    }, BackpressureStrategy.BUFFER)
                            .subscribeOn(Schedulers.io())
                }
    }

    /**
     * Both key and value are UTF-8 encoded, and the raw 20-byte MAC is returned; base64 encoding
     * is left to the caller.
     */
    @Throws(Exception::class)
    private fun hmacSha1(value: String, key: String): ByteArray {
        val UTF8 = Charset.forName("UTF-8")
        val keyBytes = key.toByteArray(UTF8)
        val signingKey = SecretKeySpec(keyBytes, "HmacSHA1")
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(signingKey)
        val text = value.toByteArray(UTF8)
        return mac.doFinal(text)
    }
}
