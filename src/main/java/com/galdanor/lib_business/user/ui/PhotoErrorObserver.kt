/*
 * Turns a failed photo delete into an error Resource with ServiceResult.ERROR_CODE and the
 * throwable's message. It uses setValue, so it must run on the main thread.
 */
package com.galdanor.lib_business.user.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.functions.Consumer

class PhotoErrorObserver constructor(
    private val resultLiveData: MutableLiveData<Resource<Long?>>
) : Consumer<Throwable> {

    override fun accept(t: Throwable?) {
        t?.printStackTrace()
        resultLiveData.value = Resource.error(ErrorThrowable(t?.message, ServiceResult.ERROR_CODE), null)
    }
}
