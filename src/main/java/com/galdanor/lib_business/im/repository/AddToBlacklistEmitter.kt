/*
 * Turns the IM SDK's callback-based add-to-blacklist request into a Flowable. On subscribe it
 * sends the uid as a string and emits exactly one ServiceResult with the SDK code, any exception
 * message and the result. It sends no completion signal.
 */
package com.galdanor.lib_business.im.repository

import com.galdanor.lib_common.common.ServiceResult
import com.netease.nimlib.sdk.NIMSDK
import com.netease.nimlib.sdk.RequestCallbackWrapper
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

internal class AddToBlacklistEmitter constructor(private val uid: Long) : FlowableOnSubscribe<ServiceResult<Void>> {

    override fun subscribe(e: FlowableEmitter<ServiceResult<Void>>) {
        NIMSDK.getFriendService()
                .addToBlackList(uid.toString())
                .setCallback(object : RequestCallbackWrapper<Void>() {
                    override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                        e.onNext(ServiceResult(code, exception?.message, result))
                    }
                })
    }
}
