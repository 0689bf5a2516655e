/*
 * Publishes the mapped home rows to the caller's LiveData. A successful result becomes a paged
 * success Resource, and anything else becomes an error Resource carrying the server message and
 * code. Both are tagged with the requested page.
 */
package com.galdanor.lib_business.home.linked

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.home.vo.HomeItem
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.functions.Consumer

/**
 * Description: 处理首页数据结果集
 */

class HomeListSuccessConsumer : Consumer<ServiceResult<ArrayList<HomeItem>>> {

    private lateinit var liveData: MutableLiveData<Resource<List<HomeItem>>>

    private var page: Int? = 1

    constructor(liveData: MutableLiveData<Resource<List<HomeItem>>>, page: Int?) {
        this.liveData = liveData
        this.page = page
    }

    @Throws(Exception::class)
    override fun accept(t: ServiceResult<ArrayList<HomeItem>>) {
        postResult(t)
    }

    private fun postResult(result: ServiceResult<ArrayList<HomeItem>>?) {
        if (result != null && result.isSuccess) {
            // Uses value, not postValue, so it must run on the main thread, which the repository's
            // observeOn provides.
            liveData.value = Resource.successWithPage(result.data, page)
        } else {
            liveData.value = Resource.error(ErrorThrowable(result?.message, result?.code!!), null, page)
        }
    }

}
