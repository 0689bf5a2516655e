/*
 * Exposes bill lists and a paged bill query to the UI by passing calls through to BillRepository.
 * Each list has a getter returning repository LiveData and a load method that asks for the next
 * page, or page 1 when fresh is true. Call and observe a getter before loading, because a getter
 * call with no observers replaces the repository's LiveData. The paged query is driven by
 * billBody: setting a BillBody triggers a request whose result is read through getBillResult.
 */
package com.galdanor.lib_business.bill

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.BaseViewModel
import com.galdanor.lib_business.bill.repository.BillRepository
import com.galdanor.lib_business.bill.vo.BillBody
import com.galdanor.lib_business.bill.vo.RecordItemVo
import com.galdanor.lib_business.bill.vo.RecordsWrapper
import com.galdanor.lib_business.source.LiveDataTransformations
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.vo.Resource

class BillViewModel(private val billRepository: BillRepository) : BaseViewModel() {

    /**
     * Created on the first getPageNum call and reused after that; nothing in this class writes a
     * value to it.
     */
    private var pageNum: MutableLiveData<Int>? = null
    private val billBody = MutableLiveData<BillBody>()

    /**
     * Runs for each BillBody set on billBody, sending the cached uid and ticket with it.data as
     * the query type, plus its page number and size; queryBillRecords answers with paramError when
     * uid or ticket is null.
     */
    private val billResult: LiveData<Resource<RecordsWrapper>> = LiveDataTransformations.switchMap(billBody) {
        executeRequestReturnMutableLiveData(billRepository.queryBillRecords(UserInfoCache.instance.currentUid,
                UserInfoCache.instance.ticket, it.data, it.pageNo, it.pageSize), it.pageNo)
    }

    fun getPageNum(): MutableLiveData<Int> {
        return pageNum ?: MutableLiveData<Int>().also { pageNum = it }
    }

    fun getWithdrawBills(): MutableLiveData<List<RecordItemVo>> {
        return billRepository.getWithdrawBills()
    }

    /**
     * With fresh false the repository's current page counter is used; a call while that list is
     * already loading is ignored.
     */
    fun loadWithdrawBills(fresh: Boolean = false) {
        billRepository.loadWithdrawBills(fresh)
    }

    fun getCostBills(): MutableLiveData<List<RecordItemVo>> {
        return billRepository.getIncomeBills()
    }

    fun loadIncomeBills(fresh: Boolean = false) {
        billRepository.loadIncomeBills(fresh)
    }

    fun getIncomeBills(): MutableLiveData<List<RecordItemVo>> {
        return billRepository.getGiftBills()
    }

    fun loadGiftBills(fresh: Boolean = false) {
        billRepository.loadGiftBills(fresh)
    }

    fun getGiftBills(): MutableLiveData<List<RecordItemVo>> {
        return billRepository.getOrderBills()
    }

    fun loadOrderBills(fresh: Boolean = false) {
        billRepository.loadOrderBills(fresh)
    }

    fun getOrderBills(): MutableLiveData<List<RecordItemVo>> {
        return billRepository.getCostBills()
    }

    fun loadCostBills(fresh: Boolean = false) {
        billRepository.loadCostBills(fresh)
    }

    fun getBillResult(): LiveData<Resource<RecordsWrapper>> {
        return billResult
    }

    /**
     * setValue must run on the main thread, and each call starts a new query through billResult.
     */
    fun setBillBody(billBody: BillBody) {
        this.billBody.setValue(billBody)
    }
}
