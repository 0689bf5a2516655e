/*
 * Publishes one MediatorLiveData of Resource that moves from loading to success or error by
 * combining an optional database LiveData with a network Flowable. In local-only mode the network
 * result alone is mapped through processResponse. Otherwise the first database value goes to
 * shouldFetch; a fetch saves successful data with saveCallResult on the IO thread, and the
 * database is then observed again so the saved data arrives as success. Because init calls the
 * overridable methods, they run before a subclass's own properties are initialized and must not
 * depend on them.
 */
package com.galdanor.lib_business.source

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MediatorLiveData
import android.support.annotation.MainThread
import android.support.annotation.WorkerThread
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

abstract class NetworkBoundResource<ResultType, RequestType>{
    private val result = MediatorLiveData<Resource<ResultType>>()

    init {
        result.value = Resource.loading(null)

        if(isLocalOnly()){
            setSource(null)
        }else{
            val dbSource = loadFromDb()!!
            // The first database emission is used only to decide whether to fetch, and the source
            // is removed at once so that later emissions go to whichever listener is attached
            // next.
            result.addSource(dbSource,{ data ->
                result.removeSource(dbSource)
                if (shouldFetch(data)) {
                    setSource(dbSource)
                }else{
                    // A newly added observer receives the value already held, so the cached data
                    // surfaces as success with no fetch.
                    result.addSource(dbSource, { newData ->
                        result.value = Resource.success(newData)
                    })
                }
            })

        }

    }

    fun getAsLiveData(): LiveData<Resource<ResultType>>{
        return result
    }

    private fun setSource(source: LiveData<ResultType>?) {
        if (source == null)
            result.value = Resource.loading(null)
        else
            result.addSource(source) { newData ->
               result.value = Resource.loading(newData)
            }
        createCall().subscribeOn(Schedulers.io())
                .map { response ->
                    if (response.isSuccess && !isLocalOnly())
                        saveCallResult((response.data))
                    response
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({ outcome ->
                    if (isLocalOnly()) {
                            if (outcome!!.isSuccess) {
                                result.value = Resource.success(processResponse(outcome.data))
                            }else{
                                onFetchFailed()
                                result.value = Resource.error(ErrorThrowable(outcome.message,
                                        outcome.code!!),null)
                            }

                    }else {
                        // The loading listener is removed first, because MediatorLiveData rejects
                        // adding a source that is already attached with a different observer.
                        result.removeSource(source!!)
                        if (outcome!!.isSuccess) {
                            val dbSource = loadFromDb()!!
                            result.addSource(dbSource, { newData ->
                                result.value = Resource.success(newData)
                            })
                        } else {
                            onFetchFailed()
                            // On a failed response the cached data stays visible, now carrying the
                            // server's message and code as an error.
                            result.addSource(source, { newData ->
                               result.value = Resource.error(ErrorThrowable(outcome.message, outcome.code!!),
                                       newData)
                            })
                        }
                    }
                }, { e ->
                    onFetchFailed()
                    if(isLocalOnly()){
                        result.value = Resource.error(ErrorThrowable(e), null)
                    }else{
                        result.removeSource(source!!)
                        result.addSource(source, { newData ->
                            result.value = Resource.error(ErrorThrowable(e), newData)
                        })
                    }

                })

    }

    @MainThread
    protected abstract fun isLocalOnly(): Boolean

    @WorkerThread
    open fun saveCallResult(data: RequestType?) {}

    @MainThread
    protected abstract fun shouldFetch(data: ResultType?): Boolean

    @MainThread
    open fun loadFromDb(): LiveData<ResultType>? {
        return null
    }

    @MainThread
    protected abstract fun createCall(): Flowable<ServiceResult<RequestType>>

    @MainThread
    protected fun onFetchFailed() {}

    /**
     * By default the response data is cast straight to ResultType, which holds only when both type
     * parameters are the same type.
     */
    open fun processResponse(item: RequestType?):ResultType {
        return  item as ResultType
    }
}
