/*
 * Submits user feedback through the repository and reports progress as a LiveData of Resource,
 * first loading, then success or error. The uid and ticket come from the user info cache. Results
 * are observed on the main thread, and the result and error consumers both write into the same
 * LiveData.
 */
package com.galdanor.lib_business.other

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

class OtherViewModel(private val otherRepository : OtherRepository) : ViewModel() {


    fun submitFeedback(content : String?,contact : String?,imgUrl : String?) : LiveData<Resource<Any>> {
        var liveData = MutableLiveData<Resource<Any>>()
        // setValue is synchronous, so the returned LiveData already holds the loading state.
        liveData.setValue(Resource.loading(Any()))
        // observeOn the main thread lets the consumers call setValue.
        otherRepository.feedback(UserInfoCache.instance.currentUid, content, contact, imgUrl, UserInfoCache.instance.ticket)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ResultConsumer(liveData),ErrorConsumer(liveData))
        return liveData
    }


    private class ResultConsumer constructor(private val liveData: MutableLiveData<Resource<Any>>) : Consumer<Any> {
        @Throws(Exception::class)
        override fun accept(o: Any) {
            handleResult(o as ServiceResult<Any>)
        }

        /**
         * A non-success result becomes an error carrying the server's message and code; success
         * carries a placeholder object, not the server data.
         */
        private fun handleResult(result: ServiceResult<Any>?) {
            if (result == null || !result!!.isSuccess) {
                val msg = result?.message
                val code = result!!.code!!
                liveData.setValue(Resource.error(ErrorThrowable(msg, code), Any()))
            } else {
                liveData.setValue(Resource.success(Any()))
            }
        }
    }

    private class ErrorConsumer constructor(private val liveData: MutableLiveData<Resource<Any>>) : Consumer<Any> {
        @Throws(Exception::class)
        override fun accept(o: Any) {
            handleError(o as Throwable)
        }

        /**
         * Every stream error is reported with code 0 and the throwable's message.
         */
        private fun handleError(e: Throwable?) {
            liveData.setValue(Resource.error(ErrorThrowable(e?.message, 0), Any()))
            e?.printStackTrace()
        }
    }
}
