/*
 * Feeds results that carry a code, data and an exception into RxJava FlowableEmitters. In
 * emitResult, only code 200 counts as success. emitServiceResult wraps every outcome in a
 * ServiceResult value instead.
 */
package com.galdanor.lib_common.base.repository

import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import com.netease.nimlib.sdk.util.api.RequestResult
import io.reactivex.FlowableEmitter

interface Repository {

    companion object

    fun <T> emitResult(requestResult: RequestResult<T>, e: FlowableEmitter<T>) {
        if (requestResult.code != 200) {
            e.onError(ErrorThrowable(requestResult.code, requestResult.exception))
        } else {
            e.onNext(requestResult.data)
        }

        // Runs on both paths, but after onError the emitter has already terminated, so this call
        // then does nothing.
        e.onComplete()
    }

    fun <T> emitServiceResult(requestResult: RequestResult<T>, e: FlowableEmitter<ServiceResult<T>>) {
        e.onNext(ServiceResult(requestResult.code, requestResult.exception?.message, requestResult.data))

        e.onComplete()
    }
}
