/*
 * Receives a service result of room consume records and posts it to the given LiveData as a
 * success or error Resource. LiveData's setValue needs the caller to be on the main thread.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.room.vo.RoomConsumeVo
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.functions.Consumer

class RoomConsumeResultConsumer(private val liveData: MutableLiveData<Any>) : Consumer<ServiceResult<List<RoomConsumeVo>>> {

    override fun accept(result: ServiceResult<List<RoomConsumeVo>>) {
        handleResult(result)
    }

    /**
     * 对网络请求进行判断，最后返回成功、失败的 Resource
     */
    fun handleResult(result: ServiceResult<List<RoomConsumeVo>>?) {
        // Only a non-null result flagged isSuccess counts as success, and its data goes out
        // unchanged. Otherwise the error Resource wraps an ErrorThrowable built from the result's
        // message and code, with null data.
        if (result != null && result.isSuccess) {
            liveData.setValue(Resource.success(result.data))
        } else {
            liveData.setValue(Resource
                    .error(ErrorThrowable(result?.message, result?.code!!), null))
        }
    }
}
