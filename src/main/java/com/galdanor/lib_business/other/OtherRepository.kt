/*
 * Exposes a feedback submission call through a lazily created singleton that holds an RxNet-built
 * API proxy.
 */
package com.galdanor.lib_business.other

import com.galdanor.lib_common.base.repository.Repository
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import org.net.rxnet.RxNet

class OtherRepository : Repository {
    /**
     * 反馈
     */
    fun feedback(uid: Long?, type: String?, content: String?, contact: String?, extra: String?): Flowable<ServiceResult<Any>> {
        // Subscription, and so the request, runs on the IO scheduler, while callers still choose
        // their own observing thread.
        return otherApi.feedback(uid, type, content, contact, extra)
                .subscribeOn(Schedulers.io())
    }

    private val otherApi: OtherApi = RxNet.create(OtherApi::class.java)

    companion object {
        val INSTANCE: OtherRepository by lazy { OtherRepository() }
    }

}
