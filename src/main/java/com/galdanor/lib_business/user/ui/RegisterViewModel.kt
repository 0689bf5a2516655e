/*
 * Extends LoginViewModel with SMS code sending, registration followed by automatic login, password
 * reset and phone binding. Most calls return a new LiveData, filled on the main thread by the
 * Register observers. login instead drives the inherited accountState through REGISTERING,
 * registerSuccess, LOGINING and then loginSuccess or an error. After registering, it chains into
 * the inherited buildLoginFlow. On success it updates LinkedInfoLiveData from UserInfoCache.
 */
package com.galdanor.lib_business.user.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.home.linked.LinkedInfoLiveData
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.lib_business.key.KeyCenter
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.repository.UserRepository
import com.galdanor.lib_business.user.vo.LinkedInfo
import com.galdanor.lib_business.user.vo.LoginState
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import com.netease.nimlib.sdk.auth.LoginInfo
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RegisterViewModel constructor(
    private val userRepository: UserRepository,
    private val nimRepository: NimRepository
) : LoginViewModel(userRepository, nimRepository) {

    /**
     * Each call creates a fresh LiveData. Both success and failure arrive as a ServiceResult and
     * never as an exception.
     */
    fun sendVerificationCode(phone: String, codeType: Int): MutableLiveData<ServiceResult<Any>> {
        val result = MutableLiveData<ServiceResult<Any>>()

        userRepository.requestSmsCode(phone, codeType)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RegisterSendResultObserver(result), RegisterSendErrorObserver(result))

        return result
    }

    fun login(phone: String, smsCode: String, password: String, linkedInfo: LinkedInfo?): MutableLiveData<LoginState> {
        // login aliases the inherited accountState, so every call returns the same LiveData and
        // resets it to REGISTERING.
        val login = accountState
        login.value = LoginState.REGISTERING
        // Only the encrypted password goes into RegisterBody. The plain password is passed to
        // buildLoginFlow.
        val encrypt = KeyCenter.sInstance.encrypt(password)

        userRepository.register(RegisterBody(phone, smsCode, encrypt, linkedInfo?.channel))
            .subscribeOn(Schedulers.io())
            .flatMap { r: ServiceResult<Int> ->
                if (r.isSuccess) {
                    // Both states are set on the main thread because this runs on the io thread.
                    AndroidSchedulers.mainThread().scheduleDirect {
                        login.value = LoginState.registerSuccess(null)

                        // 开始登录
                        login.value = LoginState.LOGINING
                    }

                    buildLoginFlow(phone, password, login, true)
                } else {
                    // postValue is used because this branch runs on the io thread. The error
                    // Flowable that follows stops the chain before any login attempt.
                    login.postValue(LoginState.registerError(r.code, r.message))

                    Flowable.error<LoginInfo>(ErrorThrowable(r.message, r.code!!))
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Before loginSuccess is published, the current linked info, when present, gets
                // the cache's isLoggedIn flag as isImLogin.
                if (LinkedInfoLiveData.instance.value != null) {
                    val linkedInfo = LinkedInfoLiveData.instance.value
                    linkedInfo?.isImLogin = UserInfoCache.instance.isLoggedIn
                }
                login.value = LoginState.loginSuccess(userRepository.userCache.accountInfo)
            }, RegisterLoginErrorObserver(login))

        return login
    }

    fun resetPassword(phone: String, smsCode: String, newPwd: String): MutableLiveData<ServiceResult<Any>> {
        val result = MutableLiveData<ServiceResult<Any>>()

        userRepository.resetPassword(phone, smsCode, newPwd)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RegisterResultObserver(result), RegisterErrorObserver(result))

        return result
    }

    fun verifyCode(phone: String, code: String?): MutableLiveData<ServiceResult<Any>> {
        val result = MutableLiveData<ServiceResult<Any>>()

        userRepository.bindPhone(phone, code)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(RegisterCheckResultObserver(result), RegisterCheckErrorObserver(result))

        return result
    }

    /**
     * Request body for userRepository.register. password holds the KeyCenter-encrypted value,
     * linkedmeChannel is null when no LinkedInfo is given, and os defaults to "android".
     */
    data class RegisterBody(val phone: String,
                            val smsCode: String,
                            val password: String,
                            val linkedmeChannel: String? = null,
                            val os: String = "android"/*客户端系统（可选）*/)
}
