/*
 * Calls the gift API and publishes results through lazily created LiveData holders that
 * GiftViewModel observes. Gift list loading runs entirely on IO threads and posts its value. Send
 * calls return on the main thread and set values directly, with null meaning failure. Sends need
 * the cached current uid and ticket and do nothing without them. The result getters may swap in a
 * fresh holder when the old one has no active observers, so a caller keeps receiving results only
 * through the holder last returned.
 */
package com.galdanor.lib_business.gift.repository

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import cn.velrovo.utilscore.log.LogUtils
import com.galdanor.lib_business.gift.vo.GiftMulResultVo
import com.galdanor.lib_business.gift.vo.GiftOneResultVo
import com.galdanor.lib_business.gift.vo.GiftVo
import com.galdanor.lib_business.gift.vo.GiftWallVo
import com.galdanor.lib_business.pay.api.GiftApi
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class GiftRepository(private val giftApi: GiftApi) {

    private val userCache = UserInfoCache.instance

    /**
     * Created on demand by the fetch and send methods or by the getters; the result holders may
     * later be replaced, see ensureLiveData.
     */
    private var giftListLive: MutableLiveData<List<GiftVo>>? = null
    private var oneGiftResultLive: MutableLiveData<GiftOneResultVo>? = null
    private var mulGiftResultLive: MutableLiveData<GiftMulResultVo>? = null

    @SuppressLint("CheckResult")
    fun fetchGiftList() {
        if (giftListLive == null) {
            giftListLive = MutableLiveData()
        }
        // observeOn(io) keeps the success callback off the main thread, which is why postValue is
        // used below rather than setValue.
        giftApi.fetchGiftList()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(GiftListMapper)
                .subscribe(Consumer<List<GiftVo>> { data ->
                    giftListLive!!.postValue(data)
                }, GiftErrorLogger)
    }

    fun getGiftList(): MutableLiveData<List<GiftVo>> {
        // Unlike the result getters, an existing holder is kept here even without observers; a new
        // one is created only when it is null.
        giftListLive = giftListLive ?: ensureLiveData(giftListLive)
        return giftListLive!!
    }

    /**
     * 获取单人礼物返回结果
     */
    fun getOneGiftResult(): MutableLiveData<GiftOneResultVo> {
        oneGiftResultLive = ensureLiveData(oneGiftResultLive)
        return oneGiftResultLive!!
    }


    /**
     * 获取多人礼物返回结果
     */
    fun getMulGiftResult(): MutableLiveData<GiftMulResultVo> {
        mulGiftResultLive = ensureLiveData(mulGiftResultLive)
        return mulGiftResultLive!!
    }

    /**
     * Returns a new holder when the given one is null or has no active observers, otherwise the
     * same one; the last value of an unobserved holder is therefore not carried over.
     */
    private fun <T> ensureLiveData(live: MutableLiveData<T>?): MutableLiveData<T> {
        if (live == null) {
            return MutableLiveData()
        } else if (!live.hasActiveObservers()) {
            return MutableLiveData()
        }
        return live
    }

    /**
     *  赠送单人礼物
     */
    @SuppressLint("CheckResult")
    fun sendOneGift(targetUid: Long, roomId: Long, giftVo: GiftVo, count: Int) {
        // Makes sure the holder exists so the callbacks below have a target even if no getter was
        // called first.
        if (oneGiftResultLive == null) {
            oneGiftResultLive = MutableLiveData()
        }

        // Without a current uid or ticket the request is never made and nothing is published.
        var uid = userCache.currentUid
        if (uid != null) {
            val ticket = userCache.ticket
            if (ticket != null) {
                giftApi.sendSingleGift(uid, targetUid, roomId, giftVo.giftId, count, ticket = ticket)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ res ->
                            val data = res?.data
                            // Copies display fields from the local GiftVo onto the server result
                            // before publishing it; when the response has no data, null is
                            // published.
                            data?.giftIcon = giftVo.giftUrl
                            data?.giftName = giftVo.giftName
                            data?.giftSvga = giftVo.svga
                            data?.shockSvga = giftVo.shockSvga
                            data?.isCenter = giftVo.isCenter()
                            data?.isMagic = giftVo.isMagic
                            data?.sendEnv = 1.toByte()
                            oneGiftResultLive?.value = data
                        }, { e ->
                            oneGiftResultLive?.value = null
                            // Observers skip the null set just above, so the failure itself is
                            // only recorded in the log.
                            LogUtils.logThrowable(e, e.message)
                        })
            }
        }

    }

    @SuppressLint("CheckResult")
    fun sendMulGift(targetUids: String, roomId: Long, giftVo: GiftVo, count: Int) {
        // Same flow as sendOneGift, with the recipients passed to the API as the comma-separated
        // string.
        if (mulGiftResultLive == null) {
            mulGiftResultLive = MutableLiveData()
        }

        var uid = userCache.currentUid
        if (uid != null) {
            val ticket = userCache.ticket
            if (ticket != null) {
                LogUtils.logDebug("testtesttest$targetUids")
                giftApi.sendMulGift(uid, targetUids, roomId, giftVo.giftId, count, ticket)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ res ->
                            val data = res?.data
                            data?.giftIcon = giftVo.giftUrl
                            data?.giftSvga = giftVo.svga
                            data?.giftName = giftVo.giftName
                            data?.shockSvga = giftVo.shockSvga
                            data?.isCenter = giftVo.isCenter()
                            data?.isMagic = giftVo.isMagic
                            data?.sendEnv = 1.toByte()
                            mulGiftResultLive?.value = data
                        }, { e ->
                            mulGiftResultLive?.value = null
                            LogUtils.logThrowable(e, e.message)
                        })
            }
        }

    }

    /**
     * 获取用户的礼物墙
     */
    fun getUserWallGift(uid: Long?, orderType: Int?): Flowable<ServiceResult<List<GiftWallVo>>> {
        // Missing arguments short-circuit to a paramError result without calling the API.
        return if (uid == null || orderType == null) {
            Flowable.just(ServiceResult.paramError())
        } else {
            giftApi.getUserWallGift(uid, orderType)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }
    }
}
