/*
 * Connects payment and withdrawal callers to PayApi: each operation starts an RxJava request and
 * delivers its outcome through a MutableLiveData kept in a nullable field. Action methods create
 * their LiveData if it is absent, read uid and ticket from UserInfoCache, and skip the request
 * when either is missing. Encrypted calls first fetch a key store from KeyCenter, DES-encrypt a
 * JSON body to Base64 with its desKey, and then call the API. The Alipay path also hands the
 * returned order string to the Alipay SDK. The get...Result accessors replace a LiveData that has
 * no observers, so callers should observe before triggering the matching action.
 */
package com.galdanor.lib_business.pay.repository

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.MutableLiveData
import cn.velrovo.utilscore.UtilsCore
import cn.velrovo.utilscore.log.LogUtils
import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.galdanor.lib_business.key.KeyCenter
import com.galdanor.lib_business.pay.api.PayApi
import com.galdanor.lib_business.pay.vo.BindAliAccountVo
import com.galdanor.lib_business.pay.vo.DiamondToGoldItem
import com.galdanor.lib_business.pay.vo.PayItem
import com.galdanor.lib_business.pay.vo.PayResultVo
import com.galdanor.lib_business.pay.vo.WithdrawAccountVo
import com.galdanor.lib_business.pay.vo.WithdrawItem
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.vo.User
import com.galdanor.lib_business.user.vo.WalletInfo
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.utils.CodecUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

/**
 * PayApi comes in through the constructor, while the wallet and user streams are the shared ones
 * in UserInfoCache, so updates made through that cache also reach callers of getWalletInfo and
 * getUser.
 */
class PayRepository(payApi: PayApi) {

    private val api: PayApi = payApi

    private val userCache: UserInfoCache = UserInfoCache.instance

    fun getWalletInfo(): MutableLiveData<WalletInfo> = UserInfoCache.instance.walletLiveData

    fun getUser(): MutableLiveData<User> = UserInfoCache.instance.userLiveData

    //        支付
    private var payResult: MutableLiveData<PayResultVo>? = null

    /**
     * Creates the LiveData on the first call and returns the same instance afterwards; it is never
     * swapped. payWithAlipay's subscriber posts into this field directly, so this accessor must
     * have run before a payment finishes.
     */
    fun payResult(): MutableLiveData<PayResultVo> {
        payResult = payResult ?: MutableLiveData()
        return payResult!!
    }

    @SuppressLint("CheckResult")
    fun payWithAlipay(id: Long, activity: Activity) {

        // Both uid and ticket are required. If either is null, no request is sent and an empty
        // PayResultVo is set at once with setValue, which requires the caller to be on the main
        // thread.
        val uid = userCache.currentUid
        val ticket = userCache.ticket
        LogUtils.logDebug("uid=$uid,hasTicket=${ticket != null}")
        if (uid != null && ticket != null) {

            KeyCenter.sInstance.getKeyStore()
                .flatMap {
                    // The body carries the product id, the cached uid and a fixed consts value.
                    // Its JSON string is DES-encrypted and Base64-encoded with the key store's
                    // desKey.
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("prodId", id)
                    jsonObject.addProperty("uid", uid)
                    jsonObject.addProperty("consts", "MIYIN")
                    val encryptData = CodecUtils.getInstance().encryptDesToBase64(jsonObject.toString(), it.desKey!!)
                    LogUtils.logDebug("dh-  " + encryptData)
                    if (it.uid != null) {
                        // The order request sends the cached uid, the encrypted body, the key
                        // store's uid and the ticket. Running it on the io scheduler keeps the
                        // network call off the caller's thread.
                        api.fetchAlipayOrderV2(uid, encryptData, it.uid!!, ticket)
                            .subscribeOn(Schedulers.io())
                    } else {

                        // Without a key-store uid the chain ends in an error, which the subscriber
                        // turns into an empty PayResultVo.
                        Single.error(Throwable("server no my des key"))
                    }
                }
                .flatMap(AlipayResultMapper(activity))
                .subscribe({ t1, t2 ->
                    if (t1 != null) payResult!!.postValue(t1) else {
                        // A failed chain still posts an empty PayResultVo, so observers get one
                        // value per attempt. postValue is used because the chain finishes on a
                        // background thread.
                        payResult!!.postValue(PayResultVo())
                        LogUtils.logThrowable(t2, t2.message)
                    }
                })
        } else
            payResult().setValue(PayResultVo())
    }

    @SuppressLint("CheckResult")
    fun loadPayItems(type: Int = 1): MutableLiveData<List<PayItem>> {
        // One LiveData serves every menu type. If loadPayItems(1) and then loadPayItems(2) run,
        // both return the same instance and the response that arrives last wins. Errors are only
        // logged, so the previous list stays.
        payItems = payItems ?: MutableLiveData()
        api.fetchChargeMenu(type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ t1, t2 -> if (t1 != null) payItems!!.postValue(t1.data) else LogUtils.logThrowable(t2, t2.message) })
        // The LiveData is returned before the response arrives; the list is posted into it later.
        return payItems!!
    }

    /**
     * Turns the server's order response into an Alipay payment result. It runs as a flatMap step
     * with no observeOn before it, so the SDK call runs on the io thread that delivered the order
     * response.
     */
    private class AlipayResultMapper(private val activity: Activity) : Function<ServiceResult<String>, Single<PayResultVo>> {
        override fun apply(t: ServiceResult<String>): Single<PayResultVo> {
            return toPayResult(t)
        }

        private fun toPayResult(it: ServiceResult<String>): Single<PayResultVo> {
            // An unsuccessful ServiceResult becomes an error carrying its code, so code 401 gives
            // the message "code: 401", and the SDK is never started.
            if (!it.isSuccess) {
                return Single.error(Throwable("code: ${it.code}"))
            }
            val aliPayJsonObject = it.data

            // The Alipay environment is global SDK state and is set on every payment: debug builds
            // use the sandbox and other builds the online service.
            if (UtilsCore.get().isDebug()) {//debug模式
                EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX)
            } else {
                EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE)
            }
            val payTask = PayTask(activity)
            // payV2 is synchronous and returns the outcome as a map, which is wrapped in
            // PayResultVo. The true flag asks the SDK to show its loading indicator.
            val result = payTask.payV2(aliPayJsonObject, true)
            LogUtils.logDebug("%s: %s", "msp", "$result, orderInfo: $aliPayJsonObject")
            return Single.just(PayResultVo(result))
        }
    }

    /**
     * A single list holder that every loadPayItems call fills.
     */
    private var payItems: MutableLiveData<List<PayItem>>? = null

    //        提现
    private var diamondToGoldItems: MutableLiveData<List<DiamondToGoldItem>>? = null
    /**
     * Each holder below is created on first use by its action method, and its accessor may replace
     * it when nothing observes it.
     */
    private var withdrawItems: MutableLiveData<List<WithdrawItem>>? = null
    private var withdrawAccount: MutableLiveData<WithdrawAccountVo>? = null
    private var bindAliCodeResult: MutableLiveData<ServiceResult<Unit>>? = null
    private var bindAliResult: MutableLiveData<ServiceResult<Unit>>? = null
    private var bindPhoneCodeResult: MutableLiveData<ServiceResult<Unit>>? = null
    private var bindPhoneResult: MutableLiveData<ServiceResult<Any>>? = null
    private var redeemCashResult: MutableLiveData<ServiceResult<Any>>? = null
    private var diamondToGoldResult: MutableLiveData<ServiceResult<Any>>? = null


    @SuppressLint("CheckResult")
    fun loadWithdrawItems(): MutableLiveData<List<WithdrawItem>> {
        // Same pattern as loadPayItems: one shared LiveData, and failures are only logged, so the
        // last good list remains.
        withdrawItems = withdrawItems ?: MutableLiveData()
        api.fetchWithdrawMenu()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ t1, t2 -> if (t1 != null) withdrawItems!!.postValue(t1.data) else LogUtils.logThrowable(t2, t2.message) })
        return withdrawItems!!
    }

    /**
     * The current LiveData is kept only while it has observers. Otherwise a fresh one is
     * installed, because LiveData replays its last value on observe and a new observer would at
     * once receive the account loaded earlier.
     */
    fun getWithdrawAccount(): MutableLiveData<WithdrawAccountVo> {
        val asyncUserRefresh = withdrawAccount
        withdrawAccount = if (asyncUserRefresh != null && asyncUserRefresh.hasObservers()) asyncUserRefresh else MutableLiveData()
        return withdrawAccount!!
    }

    @SuppressLint("CheckResult")
    fun loadWithdrawAccount() {
        // Does nothing when uid or ticket is missing. The result is set on the main thread after
        // observeOn, and on failure the old value stays.
        withdrawAccount = withdrawAccount ?: MutableLiveData()
        userCache.currentUid?.let {
            userCache.ticket?.let { it1 ->
                api.getRedeemAccountInfo(it, it1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ t1, t2 -> if (t1 != null) withdrawAccount!!.setValue(t1.data) else LogUtils.logThrowable(t2, t2.message) })
            }
        }
    }

    /**
     * 发送绑定手机验证码状态
     */
    fun getBindPhoneCodeResult(): MutableLiveData<ServiceResult<Unit>> {
        // Uses the same keep-only-if-observed rule as getWithdrawAccount.
        val mutableLiveData = bindPhoneCodeResult
        bindPhoneCodeResult = if (mutableLiveData != null && mutableLiveData.hasObservers()) mutableLiveData else MutableLiveData()
        return bindPhoneCodeResult!!
    }

    /**
     * 发送绑定(支付)宝验证码状态
     */
    fun getBindAliCodeResult(): MutableLiveData<ServiceResult<Unit>> {
        // Same rule. The send method posts into whatever holder this field has when the response
        // arrives.
        val mutableLiveData = bindAliCodeResult
        bindAliCodeResult = if (mutableLiveData != null && mutableLiveData.hasObservers()) mutableLiveData else MutableLiveData()
        return bindAliCodeResult!!
    }

    /**
     * 发送绑定手机验证码
     */
    @SuppressLint("CheckResult")
    fun sendBindPhoneCode(phone: String) {
        // Needs only the ticket from the cache. Both the uid inside the body and the uid sent with
        // the request come from the key store.
        bindPhoneCodeResult = bindPhoneCodeResult ?: MutableLiveData()
        UserInfoCache.instance.ticket?.let { ticket ->
            KeyCenter.sInstance.getKeyStore().flatMap {
                val jsonObject = JsonObject()
                // The phone number is sent exactly as given; no format check happens here.
                jsonObject.addProperty("mobno", phone)
                jsonObject.addProperty("uid", it.uid!!)
                jsonObject.addProperty("consts", "MIYIN")
                val encryptData = CodecUtils.getInstance().encryptDesToBase64(jsonObject.toString(), it.desKey!!)

                LogUtils.logDebug("dh-  $encryptData")

                if (it.uid != null)
                    api.sendBindPhoneAuthCode(it.uid!!, encryptData, ticket)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                else
                    Single.error(Throwable("server no my des key"))
            }.subscribe({ t1 -> bindPhoneCodeResult!!.postValue(t1) }, { t2 ->
                bindPhoneCodeResult!!.postValue(ServiceResult.failure())
                // Any error, including a missing key-store uid, is posted as
                // ServiceResult.failure(), so observers can tell a failure from no answer.
                LogUtils.logThrowable(t2, t2.message)
            })
        }
    }

    /**
     * 发送绑定(支付)宝验证码
     */
    @SuppressLint("CheckResult")
    fun sendBindAliCode() {
        // Needs both uid and ticket. The uid in the body and in the request comes from
        // UserInfoCache, and the key-store uid is only checked.
        bindAliCodeResult = bindAliCodeResult ?: MutableLiveData()
        userCache.currentUid?.let { uid ->
            userCache.ticket?.let { ticket ->
                KeyCenter.sInstance.getKeyStore().flatMap {
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("uid", uid)
                    jsonObject.addProperty("consts", "MIYIN")
                    val encryptData = CodecUtils.getInstance().encryptDesToBase64(jsonObject.toString(), it.desKey!!)

                    LogUtils.logDebug("dh-  $encryptData")

                    if (it.uid != null)
                        api.sendBindAliAccountAuthCode(uid, encryptData, ticket)
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                    else
                        Single.error(Throwable("server no my des key"))
                }.subscribe({ t1 -> bindAliCodeResult!!.postValue(t1) }, { t2 ->
                    bindAliCodeResult!!.postValue(ServiceResult.failure())
                    LogUtils.logThrowable(t2, t2.message)
                })
            }
        }
    }

    /**
     * 绑定支付宝结果
     */
    fun getBindAliResult(): MutableLiveData<ServiceResult<Unit>> {
        val mutableLiveData = bindAliResult
        bindAliResult = if (mutableLiveData != null && mutableLiveData.hasObservers()) mutableLiveData else MutableLiveData()
        return bindAliResult!!
    }

    @SuppressLint("CheckResult")
    fun bindAliAccount(aliAccount: String, aliAccountName: String, authCode: String) {
        bindAliResult = bindAliResult ?: MutableLiveData()
        UserInfoCache.instance.ticket?.let { ticket ->
            KeyCenter.sInstance.getKeyStore().flatMap {
                // Account, account name and auth code are bundled in BindAliAccountVo and
                // serialized with Gson before encryption, so the encrypted JSON uses that class's
                // field names.
                val bindAliAccountVo = BindAliAccountVo(aliAccount, aliAccountName, authCode)
                LogUtils.logDebug("bind ali account vo$aliAccount")
                val encryptData = CodecUtils.getInstance().encryptDesToBase64(Gson().toJson(bindAliAccountVo), it.desKey!!)

                LogUtils.logDebug("dh-  $encryptData")

                if (it.uid != null)
                    // The key-store uid fills both uid arguments; the cached uid is not used here.
                    api.bindAliAccountV2(it.uid!!, encryptData, it.uid!!, ticket)
                        .subscribeOn(Schedulers.io())
                else
                    Single.error(Throwable("server no my des key"))
            }.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({ t1 -> bindAliResult!!.postValue(t1) }, { t2 ->
                    bindAliResult!!.postValue(ServiceResult.failure())
                    LogUtils.logThrowable(t2, t2.message)
                })
        }
    }

    /**
     * 绑定手机验证码状态
     */
    fun getBindAliCodeResultStatus(): MutableLiveData<ServiceResult<Any>> {
        // Returns the holder that bindPhone posts into, under the same keep-only-if-observed rule.
        val mutableLiveData = bindPhoneResult
        bindPhoneResult = if (mutableLiveData != null && mutableLiveData.hasObservers()) mutableLiveData else MutableLiveData()
        return bindPhoneResult!!
    }

    @SuppressLint("CheckResult")
    fun bindPhone(phone: String, authCode: String) {
        // bindPhone skips the key-store and encryption step and sends the phone and code as plain
        // parameters. Errors become ServiceResult.failure().
        bindPhoneResult = bindPhoneResult ?: MutableLiveData()
        userCache.currentUid?.let {
            userCache.ticket?.let { it1 ->
                api.bindPhone(it, phone, authCode, it1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({ t1 -> bindPhoneResult!!.postValue(t1) }, { t2 ->
                        bindPhoneResult!!.postValue(ServiceResult.failure())
                        LogUtils.logThrowable(t2, t2.message)
                    })
            }
        }
    }

    @SuppressLint("CheckResult")
    fun getBindPhoneResult(): MutableLiveData<List<DiamondToGoldItem>> {
        // Requests the gold redemption list into diamondToGoldItems. The list is posted from an io
        // thread and errors are only logged. The same LiveData is returned on every call.
        diamondToGoldItems = diamondToGoldItems ?: MutableLiveData()
        api.getRedeemGoldList()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ t1, t2 -> if (t1 != null) diamondToGoldItems!!.postValue(t1.data) else LogUtils.logThrowable(t2, t2.message) })

        return diamondToGoldItems!!
    }

    @SuppressLint("CheckResult")
    fun redeemCash(id: Long) {
        // The outcome is set on the main thread. The cast widens the response to
        // ServiceResult<Any> to match the field.
        redeemCashResult = redeemCashResult ?: MutableLiveData()
        userCache.currentUid?.let {
            userCache.ticket?.let { ticket ->
                api.redeemCash(it, id, ticket).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ t1 ->
                        redeemCashResult!!.setValue(t1 as ServiceResult<Any>)
                    }, { t2 ->
                        redeemCashResult!!.setValue(ServiceResult.failure())
                        LogUtils.logThrowable(t2, t2.message)
                    })
            }
        }
    }


    /**
     * Action callbacks read the field when the response arrives, so a holder swapped in here in
     * the meantime still receives that result.
     */
    fun getRedeemCashResult(): MutableLiveData<ServiceResult<Any>> {
        val mutableLiveData = redeemCashResult
        redeemCashResult = if (mutableLiveData != null && mutableLiveData.hasObservers()) mutableLiveData else MutableLiveData()
        return redeemCashResult!!
    }

    @SuppressLint("CheckResult")
    fun diamondToGold(point: Int) {
        // point goes to the API unchanged. Unlike redeemCash, the outcome is posted from an io
        // thread.
        diamondToGoldResult = diamondToGoldResult ?: MutableLiveData()
        userCache.currentUid?.let { uid ->
            userCache.ticket?.let { token ->
                api.diamondToGold(uid, point, token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({ t1 ->
                        diamondToGoldResult!!.postValue(t1 as ServiceResult<Any>)
                    }, { t2 ->
                        diamondToGoldResult!!.postValue(ServiceResult.failure())
                        LogUtils.logThrowable(t2, t2.message)
                    })
            }
        }
    }

    /**
     * Pairs with diamondToGold: observe the returned holder first, because an unobserved one is
     * replaced here on the next call.
     */
    fun getDiamondToGoldResult(): MutableLiveData<ServiceResult<Any>> {
        val mutableLiveData = diamondToGoldResult
        diamondToGoldResult = if (mutableLiveData != null && mutableLiveData.hasObservers()) mutableLiveData else MutableLiveData()
        return diamondToGoldResult!!
    }

}
