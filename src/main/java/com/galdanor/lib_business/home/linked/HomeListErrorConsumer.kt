/*
 * Turns any throwable from the home feed stream into an error Resource and sets it on the LiveData
 * the caller supplies. The Resource is tagged with the requested page, so the observer can tell
 * which load failed.
 */
package com.galdanor.lib_business.home.linked

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.home.vo.HomeItem
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.functions.Consumer

/**
 * Description: 处理首页数据请求异常
 */

class HomeListErrorConsumer : Consumer<Throwable> {

    private lateinit var liveData: MutableLiveData<Resource<List<HomeItem>>>

    private var page: Int? = 1

    constructor(liveData: MutableLiveData<Resource<List<HomeItem>>>, page: Int?) {
        this.liveData = liveData
        this.page = page
    }

    @Throws(Exception::class)
    override fun accept(t: Throwable) {
        postError(t)
    }

    private fun postError(e: Throwable?) {
        // Sets value directly rather than posting it, so this must run on the main thread; the
        // error code is always 0 and the data null.
        liveData.value = Resource.error(ErrorThrowable(e?.message, 0), null, page)
        e?.printStackTrace()
    }

}
