/*
 * Drives the home feed by page number: each setPage call makes switchMap start a new repository
 * load and switch homeItems over to its LiveData, dropping the previous one. Discover data is
 * turned into a Flowable and handed to the base class helper, which returns a LiveData Resource.
 */
package com.galdanor.lib_business.home.ui

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import com.galdanor.lib_business.BaseViewModel
import com.galdanor.lib_business.home.linked.HomeRepository
import com.galdanor.lib_business.home.vo.DiscoverVo
import com.galdanor.lib_business.home.vo.HomeItem
import com.galdanor.lib_business.vo.Resource
import io.reactivex.BackpressureStrategy

class HomeViewModel(private val homeRepository: HomeRepository) : BaseViewModel() {

    private val pageTrigger = MutableLiveData<Int>()

    val homeItems: LiveData<Resource<List<HomeItem>>> = Transformations.switchMap(pageTrigger) {
        return@switchMap homeRepository.loadHomeItems(it)
    }

    fun setPage(page: Int){
        this.pageTrigger.value = page
    }

    fun getDiscoverData(): LiveData<Resource<DiscoverVo>> {
        return executeRequestReturnLiveData(homeRepository.loadDiscoverData().toFlowable(BackpressureStrategy.BUFFER))
    }
}
