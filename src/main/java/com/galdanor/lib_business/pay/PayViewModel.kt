/*
 * Hands the UI the repository's payment, withdrawal, account-binding and exchange LiveData, and
 * passes user actions straight to repository calls that return nothing. The action methods have no
 * return value, so any outcome has to be read from LiveData. The only state of its own is a lazily
 * created selection index and two LiveData counts for diamonds and gold. An observer registered
 * forever on the repository's wallet LiveData at construction keeps those counts in step, and
 * onCleared removes it again.
 */
package com.galdanor.lib_business.pay

import android.app.Activity
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import com.galdanor.lib_business.pay.repository.PayRepository
import com.galdanor.lib_business.pay.vo.DiamondToGoldItem
import com.galdanor.lib_business.pay.vo.PayItem
import com.galdanor.lib_business.pay.vo.PayResultVo
import com.galdanor.lib_business.pay.vo.WithdrawAccountVo
import com.galdanor.lib_business.pay.vo.WithdrawItem
import com.galdanor.lib_business.user.vo.User
import com.galdanor.lib_business.user.vo.WalletInfo
import com.galdanor.lib_common.common.ServiceResult

class PayViewModel(private val repository: PayRepository) : ViewModel() {

    // 储存当前选中项
    private var selectedIndex: MutableLiveData<Int>? = null
    /**
     * Written only by walletObserver, so it stays null until the wallet LiveData emits its first
     * non-null WalletInfo.
     */
    private val goldNumLiveData = MutableLiveData<Long>()
    private val diamondNumLiveData = MutableLiveData<Double>()

    // 钱包变化时同步钻石和金币数量
    private val walletObserver = Observer<WalletInfo> { info ->
        if (info == null) {
            return@Observer
        }
        // Assigns only on a change so observers aren't notified again for the same count; a wallet
        // update that changes only gold leaves diamond observers silent.
        if (info.diamondNum != diamondNumLiveData.value) {
            diamondNumLiveData.value = info.diamondNum
        }
        if (info.goldNum != goldNumLiveData.value) {
            goldNumLiveData.value = info.goldNum
        }
    }

    init {
        // observeForever ignores lifecycles, so the observer stays registered until onCleared.
        // getWalletInfo must return the same instance both times for the removal to work.
        repository.getWalletInfo().observeForever(walletObserver)
    }

    fun getSelectedIndex(): MutableLiveData<Int> {
        // Created on first call and reused after that, so every caller shares one selection
        // LiveData.
        if (selectedIndex == null) {
            selectedIndex = MutableLiveData()
        }
        return selectedIndex!!
    }

    fun getWithdrawItems(): MutableLiveData<List<WithdrawItem>> = repository.loadWithdrawItems()

    fun getPayItems(): MutableLiveData<List<PayItem>> = repository.loadPayItems()

    fun pay(id: Long, activity: Activity) {
        repository.payWithAlipay(id, activity)
    }

    fun getPayResult(): MutableLiveData<PayResultVo> = repository.payResult()

    override fun onCleared() {
        // Drops the forever observer so the repository's LiveData stops referring to this
        // ViewModel once it is cleared.
        repository.getWalletInfo().removeObserver(walletObserver)
    }

    fun getUser(): MutableLiveData<User> = repository.getUser()

    fun getGoldNum(): MutableLiveData<Long> = goldNumLiveData

    fun getDiamondNum(): MutableLiveData<Double> = diamondNumLiveData

    fun loadWalletInfo() {
        // Only starts a repository load; the wallet counts here still come only from
        // walletObserver.
        repository.loadWithdrawAccount()
    }

    fun getWithdrawAccount(): MutableLiveData<WithdrawAccountVo> = repository.getWithdrawAccount()

    fun getTransferResult(): MutableLiveData<ServiceResult<Unit>> = repository.getBindAliCodeResult()

    fun loadAccount() {
        repository.sendBindAliCode()
    }

    // 绑定支付宝
    fun bindAlipay(account: String, name: String, code: String) {
        repository.bindAliAccount(account, name, code)
    }

    fun sendSmsCode(phoneNum: String) {
        repository.sendBindPhoneCode(phoneNum)
    }

    fun getSmsCodeResult(): MutableLiveData<ServiceResult<Unit>> = repository.getBindPhoneCodeResult()

    // 绑定手机号
    fun bindPhone(phoneNum: String, code: String) {
        repository.bindPhone(phoneNum, code)
    }

    // 绑定手机号结果
    fun getWithdrawResult(): MutableLiveData<ServiceResult<Any>> = repository.getBindAliCodeResultStatus()

    // 账户绑定结果
    fun getAccountBindResult(): MutableLiveData<ServiceResult<Unit>> = repository.getBindAliResult()

    // 获取钻石转金币选项
    fun getDiamondToGoldItems(): MutableLiveData<List<DiamondToGoldItem>> = repository.getBindPhoneResult()

    fun getExchangeResult(): MutableLiveData<ServiceResult<Any>> = repository.getRedeemCashResult()

    // 钻石兑换现金
    fun exchangeDiamonds(num: Long) {
        repository.redeemCash(num)
    }

    fun getDiamondToGoldResult(): MutableLiveData<ServiceResult<Any>> = repository.getDiamondToGoldResult()

    fun selectPayType(id: Int) {
        repository.diamondToGold(id)
    }
}
