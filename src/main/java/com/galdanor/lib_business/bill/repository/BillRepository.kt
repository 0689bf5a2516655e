/*
 * Fetches paged bill records for five lists from BillApi and publishes each list through its own
 * MutableLiveData. A load method reads the cached uid and ticket and skips the call if a request
 * is already in flight. It resets its page counter to 1 when fresh, queries with a numeric type
 * code and the current time, and advances the page on success. It then posts the flattened items,
 * or null on error. Getters hand out the LiveData but replace it when nothing observes it.
 * queryBillRecords instead returns a raw Flowable for the caller to subscribe to.
 */
package com.galdanor.lib_business.bill.repository

import android.arch.lifecycle.MutableLiveData
import cn.velrovo.utilscore.log.LogUtils
import com.galdanor.lib_business.bill.api.BillApi
import com.galdanor.lib_business.bill.vo.RecordItemVo
import com.galdanor.lib_business.bill.vo.RecordsWrapper
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Date

/**
 * 充值/消费记录
 */
class BillRepository(private val billApi: BillApi) {
    /**
     * Sent as the page size with every queryBill call in this class.
     */
    companion object {
        /**
         * 分页大小
         */
        val pageSize: Int = 30
    }

    // 提现记录- 页码
    private var withdrawPage: Int = 0
    // 提现记录是否正在加载
    private var withdrawLoading: Boolean = false
    /**
     * Page counters start at 0, so a first load with fresh false requests page 0. They rise only
     * on success: a fresh load requests page 1 and then leaves the counter at 2.
     */
    private var incomePage: Int = 0
    /**
     * Loading flags are set before a request and cleared in doFinally, which runs after success,
     * error or disposal, so a failed request never blocks later loads.
     */
    private var incomeLoading: Boolean = false
    private var giftPage: Int = 0
    private var giftLoading: Boolean = false
    private var orderPage: Int = 0
    private var orderLoading: Boolean = false
    private var costPage: Int = 0
    private var costLoading: Boolean = false

    // 提现明细
    private var withdrawRecords: MutableLiveData<List<RecordItemVo>>? = null

    private var costRecords: MutableLiveData<List<RecordItemVo>>? = null

    private var incomeRecords: MutableLiveData<List<RecordItemVo>>? = null

    private var giftRecords: MutableLiveData<List<RecordItemVo>>? = null

    private var orderRecords: MutableLiveData<List<RecordItemVo>>? = null

    /**
     * Read on every load, so a changed uid or ticket applies to the next request; a null uid or
     * ticket makes a load return without any request.
     */
    private val userCache = UserInfoCache.instance

    /**
     * The !! holds because ensureLiveData never returns null; any value on a replaced, unobserved
     * instance is lost to later callers.
     */
    fun getWithdrawBills(): MutableLiveData<List<RecordItemVo>> {
        withdrawRecords = ensureLiveData(withdrawRecords)
        return withdrawRecords!!
    }

    /**
     * Created here as well so the !! posts in the subscriber have a target when no getter ran
     * first.
     */
    fun loadWithdrawBills(fresh: Boolean) {
        if (withdrawRecords == null) {
            withdrawRecords = MutableLiveData()
        }
        val uid = userCache.currentUid ?: return
        val ticket = userCache.ticket ?: return
        // A fresh request made while a page is loading is dropped, not queued.
        if (withdrawLoading) {
            return
        }
        withdrawLoading = true
        // fresh restarts at page 1; otherwise the counter left by the last success is reused.
        withdrawPage = if (fresh) 1 else withdrawPage
        billApi.queryBill(uid, 4, Date().time, withdrawPage, pageSize, ticket)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { withdrawLoading = false }
                .doOnSuccess {
                    // Runs before the subscriber, so the log line below already shows the next
                    // page number.
                    withdrawPage += 1
                }
                .subscribe { result, e ->
                    LogUtils.log("withdrawCashPageNum: $withdrawPage")
                    // This subscribe form receives either a result or an error, so a null result
                    // is the failure case: null is posted and e is logged.
                    if (result != null) {
                        // Posts only this page's items; earlier pages are not merged here, so the
                        // observer must accumulate them.
                        this.withdrawRecords!!.postValue(toRecordItems(result.data, true))
                    } else {
                        withdrawRecords!!.postValue(null)
                        LogUtils.logThrowable(e, e.message)
                    }
                }
    }

    fun getIncomeBills(): MutableLiveData<List<RecordItemVo>> {
        incomeRecords = ensureLiveData(incomeRecords)
        return incomeRecords!!
    }

    fun loadIncomeBills(fresh: Boolean) {
        val uid: Long = userCache.currentUid ?: return
        val ticket: String = userCache.ticket ?: return
        if (giftLoading) {
            return
        }
        giftLoading = true
        giftPage = if (fresh) 1 else giftPage
        if (incomeRecords == null) {
            incomeRecords = MutableLiveData<List<RecordItemVo>>()
        }
        // The two-lambda subscribe sends errors to the second lambda, which posts null and logs.
        billApi.queryBill(uid, 1, Date().time, giftPage, pageSize, ticket)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { giftLoading = false }
                .doOnSuccess {
                    giftPage += 1
                }
                .subscribe({ result ->
                    this.incomeRecords!!.postValue(toRecordItems(result.data, true))
                }, { e ->
                    incomeRecords!!.postValue(null)
                    LogUtils.logThrowable(e, e.message)
                })
    }

    fun getGiftBills(): MutableLiveData<List<RecordItemVo>> {
        giftRecords = ensureLiveData(giftRecords)
        return giftRecords!!
    }

    fun loadGiftBills(fresh: Boolean) {
        val uid: Long = userCache.currentUid ?: return
        val ticket: String = userCache.ticket ?: return
        if (incomeLoading) {
            return
        }
        incomeLoading = true
        incomePage = if (fresh) 1 else incomePage
        if (giftRecords == null) {
            giftRecords = MutableLiveData<List<RecordItemVo>>()
        }
        // observeOn(Schedulers.io()) keeps these callbacks off the main thread; postValue may be
        // called from any thread, and the counter and flag updates run on the io thread too.
        billApi.queryBill(uid, 5, Date().time, incomePage, pageSize, ticket)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doFinally { incomeLoading = false }
                .doOnSuccess {
                    incomePage += 1
                }
                .subscribe({ result ->
                    this.giftRecords!!.postValue(toRecordItems(result.data, true))
                }, { e ->
                    giftRecords!!.postValue(null)
                    LogUtils.logThrowable(e, e.message)
                })
    }

    fun getOrderBills(): MutableLiveData<List<RecordItemVo>> {
        orderRecords = ensureLiveData(orderRecords)

        return orderRecords!!
    }

    fun loadOrderBills(fresh: Boolean) {
        val uid: Long = userCache.currentUid ?: return
        val ticket: String = userCache.ticket ?: return
        if (orderLoading) {
            return
        }
        orderLoading = true
        orderPage = if (fresh) 1 else orderPage
        if (orderRecords == null) {
            orderRecords = MutableLiveData<List<RecordItemVo>>()
        }
        // Same flow as the other loads, with its own type code, counter, flag and LiveData.
        billApi.queryBill(uid, 3, Date().time, orderPage, pageSize, ticket)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doFinally { orderLoading = false }
                .doOnSuccess {
                    orderPage += 1
                }
                .subscribe({ result ->
                    this.orderRecords!!.postValue(toRecordItems(result.data, true))
                }, { e ->
                    orderRecords!!.postValue(null)
                    LogUtils.logThrowable(e, e.message)
                })
    }

    fun getCostBills(): MutableLiveData<List<RecordItemVo>> {
        costRecords = ensureLiveData(costRecords)

        return costRecords!!
    }

    fun loadCostBills(fresh: Boolean) {
        val uid: Long = userCache.currentUid ?: return
        val ticket: String = userCache.ticket ?: return
        if (costLoading) {
            return
        }
        costLoading = true
        costPage = if (fresh) 1 else costPage
        if (costRecords == null) {
            costRecords = MutableLiveData<List<RecordItemVo>>()
        }
        billApi.queryBill(uid, 2, Date().time, costPage, pageSize, ticket)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doFinally { costLoading = false }
                .doOnSuccess {
                    costPage += 1
                }
                .subscribe({ result ->
                    this.costRecords!!.postValue(toRecordItems(result.data, true))
                }, { e ->
                    costRecords!!.postValue(null)
                    LogUtils.logThrowable(e, e.message)
                })
    }

    /**
     * Flattens bills, a list of date-keyed maps, into one list. For each date with non-null items,
     * a header RecordItemVo built from the key's toLong() comes first when first is true, then
     * that date's items. For example, one map with two dates holding 2 and 3 items gives 7
     * entries. A null wrapper or empty bills gives an empty list, never null.
     */
    private fun toRecordItems(wrapper: RecordsWrapper?, first: Boolean): List<RecordItemVo> {
        val bills = wrapper?.bills
        val recordItems = mutableListOf<RecordItemVo>()
        if (bills != null && bills.isNotEmpty()) {
            bills.forEach { datedBill ->
                datedBill.keys.forEach { date ->
                    if (datedBill[date] != null) {
                        // 每个日期前插入一个日期标题项
                        if (first) {
                            recordItems.add(RecordItemVo(date.toLong(), isHeader = true))
                        }
                        recordItems.addAll(datedBill[date]!!)
                    }
                }
            }
        }
        return recordItems
    }

    /**
     * Returns the given instance only if it exists and has observers, and otherwise a new one that
     * the getters store. A load run before any observer attaches therefore posts to an instance
     * the next getter call discards.
     */
    private fun <T> ensureLiveData(liveData: MutableLiveData<List<T>>?): MutableLiveData<List<T>> {
        if (liveData == null) {
            return MutableLiveData<List<T>>()
        } else if (!liveData.hasObservers()) {
            return MutableLiveData<List<T>>()
        }
        return liveData
    }

    /**
     * Keeps no page or loading state. A null uid or ticket yields an immediate paramError result
     * without calling the API; otherwise the request runs on io and is observed on the main
     * thread.
     */
    fun queryBillRecords(uid: Long?, ticket: String?, type: Long, pageNo: Int, pageSize: Int): Flowable<ServiceResult<RecordsWrapper>> {
        return if (uid == null || ticket == null) {
            Flowable.just(ServiceResult.paramError())
        } else {
            billApi.queryCarRecord(uid, ticket, type, pageNo, pageSize)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }
    }

}
