/*
 * Runs three independent requests, each driven by a private input LiveData: photo upload followed
 * by saving the photo to the profile, photo deletion, and thumbnail upload. A setter writes an
 * input value, and the matching public result LiveData is derived from it through
 * LiveDataTransformations.switchMap. The photo save and the delete both use the current uid and
 * ticket from UserInfoCache.
 */
package com.galdanor.lib_business.user.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.BaseViewModel
import com.galdanor.lib_business.source.LiveDataTransformations
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.repository.FileRepository
import com.galdanor.lib_business.vo.Resource
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 用户文件上传
 */
class FileViewModel constructor(private val fileRepository: FileRepository) : BaseViewModel() {

    /**
     * 上传图片
     */
    private val photoPath = MutableLiveData<String>()
    val photoUploadResult = LiveDataTransformations.switchMap(photoPath) { path ->
        val request = fileRepository.uploadImage(path, true)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap {
                // Saving runs only when the upload succeeded, returned a non-blank photoUrl and
                // reports uploadProgress 100. Any other emission, such as one at progress 40 or a
                // failure, passes on unchanged.
                if (it.isSuccess && !it.data?.photoUrl.isNullOrBlank() && it.data?.uploadProgress == 100) {
                    fileRepository.savePhoto(UserInfoCache.instance.currentUid, it.data?.photoUrl, UserInfoCache.instance.ticket)
                        .flatMap(ThumbnailMapper(it.data))
                } else Flowable.just(it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        executeRequestReturnMutableLiveData(request)
    }

    /**
     * 删除指定图片
     */
    private val photoId = MutableLiveData<Long>()
    val photoResult = LiveDataTransformations.switchMap(photoId) { photoId ->
        val result = MutableLiveData<Resource<Long?>>()
        // Each delete gets its own LiveData, which starts as loading. PhotoResultObserver then
        // replaces it with the echoed id, or either observer replaces it with an error.
        result.value = Resource.loading(null)

        fileRepository.deletePhoto(UserInfoCache.instance.currentUid, photoId, UserInfoCache.instance.ticket)
            .onErrorResumeNext(getErrorMapper())
            .subscribe(PhotoResultObserver(result, photoId), PhotoErrorObserver(result))

        result
    }

    /**
     * 上传ic
     */
    private val thumbnailPath = MutableLiveData<String>()
    /**
     * Same upload call as for photos, with 320 and 320 as extra arguments and no save step.
     */
    val thumbnailResult = LiveDataTransformations.switchMap(thumbnailPath) { path ->
        executeRequestReturnMutableLiveData(fileRepository.uploadImage(path, true, 320, 320))
    }

    fun setPhotoPath(photoPath: String?) {
        this.photoPath.value = photoPath
    }

    fun setPhotoId(photoId: Long?) {
        this.photoId.value = photoId
    }

    fun setThumbnailPath(thumbnailPath: String?) {
        this.thumbnailPath.value = thumbnailPath
    }
}
