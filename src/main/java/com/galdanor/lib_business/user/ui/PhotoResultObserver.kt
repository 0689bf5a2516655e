/*
 * Maps a photo delete response onto the delete LiveData. Success publishes the deleted photoId.
 * Failures keep the server code and message, except code 500, which is replaced by
 * ServiceResult.ERROR_CODE.
 */
package com.galdanor.lib_business.user.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.functions.Consumer

class PhotoResultObserver constructor(
    private val resultLiveData: MutableLiveData<Resource<Long?>>,
    private val photoId: Long?
) : Consumer<ServiceResult<Long>> {

    override fun accept(result: ServiceResult<Long>?) {
        if (result?.isSuccess == true) {
            resultLiveData.value = Resource.success(photoId)
        } else {
            // For example, code 401 yields ErrorThrowable(message, 401), while code 500 yields
            // ErrorThrowable(message, ERROR_CODE).
            if (result?.code != 500) {
                resultLiveData.value = Resource.error(ErrorThrowable(result?.message, result?.code!!), null)
            } else {
                resultLiveData.value = Resource.error(ErrorThrowable(result.message, ServiceResult.ERROR_CODE), null)
            }
        }
    }
}
