/*
 * Wraps the two SearchApi calls so that each request does its network work on the RxJava IO
 * scheduler and delivers its results on the Android main thread, leaving subscription to the
 * caller.
 */
package com.galdanor.lib_business.search

import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.lib_common.base.repository.Repository
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SearchRepository(private val searchApi: SearchApi) : Repository {

    fun searchRooms(key: String?): Flowable<ServiceResult<List<RoomVo>>> {
        // The returned Flowable is cold, so no request is sent until something subscribes.
        return searchApi.searchRoom(key)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun searchHotWords(size: Int?): Flowable<ServiceResult<List<String>>> {
        return searchApi.searchHotWords(size)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
