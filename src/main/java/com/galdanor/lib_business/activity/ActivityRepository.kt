/*
 * Wraps ActivityApi calls so that each request runs on the io scheduler and its results arrive on
 * the Android main thread.
 */
package com.galdanor.lib_business.activity

import com.galdanor.lib_business.activity.vo.ActivityVo
import com.galdanor.lib_business.home.vo.RankVo
import com.galdanor.lib_common.base.repository.Repository
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ActivityRepository(private val activityApi: ActivityApi) : Repository {

    /**
     * Because of the observeOn here, subscribers such as the rank consumers in ActivityViewModel
     * receive items on the main thread; no request is sent until something subscribes.
     */
    fun queryRank(timeType: Int, dataType: Int, size: Int): Flowable<ServiceResult<List<RankVo>>> {
        return activityApi.requestRank(timeType, dataType, size)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun queryRoomActivity(): Flowable<ServiceResult<ActivityVo>> {
        return activityApi.queryRoomActivity()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
