/*
 * Gives ViewModels one shared way to run a Flowable of ServiceResult and expose it as LiveData of
 * Resource. Each call creates a fresh LiveData that already holds a loading state. It then
 * subscribes the request on the io scheduler and delivers results on the main thread. Upstream
 * errors are first turned into failed ServiceResult items by getErrorMapper. As a result, the
 * result consumers decide between success and error from the item's flag and code, and post the
 * matching Resource tagged with the caller's page. The error consumers are left for failures after
 * the mapper, such as an exception thrown while a result is being handled.
 */
package com.galdanor.lib_business

import android.annotation.SuppressLint
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher
import java.net.UnknownHostException

open class BaseViewModel : ViewModel() {

    /**
     * setValue runs synchronously, so this must be called on the main thread, and observers see
     * the loading state before the request starts. The page value is passed unchanged into every
     * Resource posted for this request.
     */
    @SuppressLint("CheckResult")
    protected fun <T> executeRequestReturnLiveData(request: Flowable<ServiceResult<T>>, page: Int = 1): LiveData<Resource<T>> {
        val result = MutableLiveData<Resource<T>>()
        result.setValue(Resource.loading(null))
        request.onErrorResumeNext(getErrorMapper<T>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LiveDataResultConsumer(result, page), LiveDataErrorConsumer(result, page))
        return result
    }

    /**
     * Runs the same pipeline as executeRequestReturnLiveData; only the declared return type
     * differs, so callers can post further values into the same holder.
     */
    @SuppressLint("CheckResult")
    protected fun <T> executeRequestReturnMutableLiveData(request: Flowable<ServiceResult<T>>, page: Int = 1): MutableLiveData<Resource<T>> {
        val result = MutableLiveData<Resource<T>>()
        result.setValue(Resource.loading(null))
        request.onErrorResumeNext(getErrorMapper<T>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(MutableResultConsumer(result, page), MutableErrorConsumer(result, page))
        return result
    }

    /**
     * An UnknownHostException becomes a network-error result; any other throwable becomes a
     * general error result carrying its message, which may be null.
     */
    protected fun <T> getErrorMapper(): Function<Throwable, Publisher<out ServiceResult<T>>> {
        // Turns a stream error into a failed ServiceResult item
        return Function<Throwable, Publisher<out ServiceResult<T>>> { e ->
            if (e is UnknownHostException) Flowable.just(ServiceResult.networkErrorResult<T>())
            else Flowable.just(ServiceResult.errorResult<T>(e.message))
        }
    }

    private class LiveDataResultConsumer<T>(private val liveData: MutableLiveData<Resource<T>>, private val page: Int) : Consumer<ServiceResult<T>> {
        @Throws(Exception::class)
        override fun accept(t: ServiceResult<T>) {
            handleResult(t)
        }

        /**
         * Success is checked first. A failed result with code 500 is reported with
         * ServiceResult.ERROR_CODE in place of 500, and any other failure keeps its own code. For
         * example, a result with isSuccess false and code 401 posts an error whose code is 401.
         */
        private fun handleResult(result: ServiceResult<out T>?) {
            if (result != null && result.isSuccess) {
                liveData.postValue(Resource.successWithPage(result.data, page))
            } else if (result?.code == 500) {
                liveData.postValue(Resource.error(ErrorThrowable(result.message, ServiceResult.ERROR_CODE), null, page))
            } else {
                liveData.postValue(Resource.error(ErrorThrowable(result!!.message, result.code!!), null, page))
            }
        }
    }

    private class LiveDataErrorConsumer<T>(private val liveData: MutableLiveData<Resource<T>>, private val page: Int) : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(t: Throwable) {
            handleError(t)
        }

        /**
         * Every throwable that reaches here is reported with ServiceResult.ERROR_CODE, whatever
         * its type or message.
         */
        private fun handleError(e: Throwable?) {
            e?.printStackTrace()
            liveData.postValue(Resource.error(ErrorThrowable(e?.message, ServiceResult.ERROR_CODE), null, page))
        }
    }

    /**
     * Matches LiveDataResultConsumer step for step and serves executeRequestReturnMutableLiveData.
     */
    private class MutableResultConsumer<T>(private val liveData: MutableLiveData<Resource<T>>, private val page: Int) : Consumer<ServiceResult<T>> {
        @Throws(Exception::class)
        override fun accept(t: ServiceResult<T>) {
            handleResult(t)
        }

        private fun handleResult(result: ServiceResult<out T>?) {
            if (result != null && result.isSuccess) {
                liveData.postValue(Resource.successWithPage(result.data, page))
            } else if (result?.code == 500) {
                liveData.postValue(Resource.error(ErrorThrowable(result.message, ServiceResult.ERROR_CODE), null, page))
            } else {
                liveData.postValue(Resource.error(ErrorThrowable(result!!.message, result.code!!), null, page))
            }
        }
    }

    private class MutableErrorConsumer<T>(private val liveData: MutableLiveData<Resource<T>>, private val page: Int) : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(e: Throwable?) {
            e?.printStackTrace()
            liveData.postValue(Resource.error(ErrorThrowable(e?.message, ServiceResult.ERROR_CODE), null, page))
        }
    }
}
