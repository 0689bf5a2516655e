/*
 * Drives the rank list and the room activity banner. Posting a RankBody into rankBodyData makes
 * the switchMap lambda start a new rank query and return a fresh LiveData. RankResultConsumer
 * fills that LiveData with a flat list of RankItem rows ready for display. The room banner goes
 * through BaseViewModel's shared request path instead.
 */
package com.galdanor.lib_business.activity

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.BaseViewModel
import com.galdanor.lib_business.activity.vo.ActivityVo
import com.galdanor.lib_business.activity.vo.RankBody
import com.galdanor.lib_business.activity.vo.RankItem
import com.galdanor.lib_business.home.vo.RankVo
import com.galdanor.lib_business.source.LiveDataTransformations
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import io.reactivex.functions.Consumer

class ActivityViewModel(private val activityRepository: ActivityRepository) : BaseViewModel() {

    private val rankBodyData: MutableLiveData<RankBody> = MutableLiveData()
    /**
     * The lambda runs once for each RankBody value. It creates a new holder, posts loading into it
     * and subscribes to the query, and the consumers later post the outcome into that same holder.
     */
    private val resultData: MutableLiveData<Resource<List<RankItem>>> = LiveDataTransformations.switchMap(rankBodyData, { rankBody ->
        val result: MutableLiveData<Resource<List<RankItem>>> = MutableLiveData()
        result.postValue(Resource.loading(null))
        activityRepository.queryRank(rankBody.timeType, rankBody.dataType, rankBody.pageSize)
                .subscribe(RankResultConsumer(result), RankErrorConsumer(result))
        return@switchMap result
    })

    /**
     * postValue lets this be called from any thread; several quick posts may merge into the last
     * one before the main thread sees them.
     */
    fun setRankBody(rankBody: RankBody) {
        rankBodyData.postValue(rankBody)
    }

    fun getResultLiveData(): MutableLiveData<Resource<List<RankItem>>> {
        return resultData
    }

    fun getRoomActivity(): LiveData<Resource<ActivityVo>> {
        return executeRequestReturnLiveData(activityRepository.queryRoomActivity())
    }

    private class RankResultConsumer(private val liveData: MutableLiveData<Resource<List<RankItem>>>) : Consumer<ServiceResult<List<RankVo>>> {
        @Throws(Exception::class)
        override fun accept(t: ServiceResult<List<RankVo>>) {
            handleRankResult(t)
        }

        /**
         * Builds the rows as a header (defaultType), then one top row holding up to the first
         * three entries, then one row for each remaining entry. For five entries this gives the
         * header, a top row with entries 0 to 2, and rows for entries 3 and 4, four rows in all.
         * With two entries the top row holds both and no single rows follow. A null or empty list
         * posts success with null data.
         */
        private fun handleRankResult(result: ServiceResult<List<RankVo>>?) {
            if (result != null && result.isSuccess) {
                if (result.data == null || result.data!!.isEmpty()) {
                    liveData.postValue(Resource.success(null))
                } else {
                    val rankItemList = ArrayList<RankItem>()
                    rankItemList.add(RankItem(null, null, RankItem.defaultType))
                    if (result.data!!.size > 2) {
                        // subList returns a view backed by the server list, not a copy.
                        rankItemList.add(RankItem(result.data!!.subList(0, 3), null, RankItem.topRankType))
                        if (result.data!!.size > 3) {
                            for (rankVo in result.data!!.subList(3, result.data!!.size)) {
                                rankItemList.add(RankItem(null, rankVo))
                            }
                        }
                    } else {
                        rankItemList.add(RankItem(result.data!!.subList(0, result.data!!.size), null, RankItem.topRankType))
                    }
                    liveData.postValue(Resource.success(rankItemList))
                }
            } else {
                // Failures keep the server's message and code; unlike BaseViewModel, there is no
                // special case for code 500.
                liveData.postValue(Resource.error(ErrorThrowable(result!!.message, result.code!!), null))
            }
        }
    }

    private class RankErrorConsumer(private val liveData: MutableLiveData<Resource<List<RankItem>>>) : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(t: Throwable) {
            handleRankError(t)
        }

        private fun handleRankError(e: Throwable?) {
            e?.printStackTrace()
            // Throwables are reported with code 0 rather than ServiceResult.ERROR_CODE.
            liveData.postValue(Resource.error(ErrorThrowable(e!!.message, 0), null))
        }
    }
}
