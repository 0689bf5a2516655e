/*
 * Exposes the home feed and discover data. The feed request sends the cached current uid, the page
 * and a fixed page size of 12, then maps the reply into rows. The network call runs on the io
 * scheduler, and results are delivered on the main thread to consumers that fill a fresh LiveData.
 */
package com.galdanor.lib_business.home.linked

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.home.api.HomeApi
import com.galdanor.lib_business.home.vo.DiscoverVo
import com.galdanor.lib_business.home.vo.HomeItem
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.base.repository.Repository
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HomeRepository(private val homeApi: HomeApi) : Repository {


    /**
     * 加载首页数据
     */
    @SuppressLint("CheckResult")
    fun loadHomeItems(page: Int?): MutableLiveData<Resource<List<HomeItem>>> {
        val liveData = MutableLiveData<Resource<List<HomeItem>>>()
        // Loading is set before subscribing so observers see it first; since it uses value, the
        // caller must be on the main thread.
        liveData.value = Resource.loading(null)

        homeApi.requestHomeData(UserInfoCache.instance.currentUid, page, 12)
                .map(HomeListMapper(page))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(HomeListSuccessConsumer(liveData, page), HomeListErrorConsumer(liveData, page))
        return liveData
    }

    /**
     * 加载发现数据
     */
    fun loadDiscoverData(): Observable<ServiceResult<DiscoverVo>> {
        // Only configures threading; no request is made until the caller subscribes.
        return homeApi.requestDiscoverData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }


}
