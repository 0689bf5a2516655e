/*
 * Runs account/password login, auto-login from the stored account, WeChat and QQ login through
 * ShareSDK, and logout. Each login is an RxJava Flowable chain with the same steps: log in or load
 * the account, cache it in userRepository.userCache, request a ticket with the access token and
 * store it in TicketCache, load account info again, log into IM through nimRepository, and finally
 * unwrap the LoginInfo with createLoginMapper. Progress and results go to a LoginState LiveData. A
 * step that fails with an ErrorThrowable posts its own error state, so subscribers only post
 * errors for other throwables. Logout clears the IM login, the session and the key state, and
 * reports through the repository's logoutLiveData.
 */
package com.galdanor.lib_business.user.ui

import android.annotation.SuppressLint
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.text.TextUtils
import cn.velrovo.utilscore.log.LogUtils
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.wechat.friends.Wechat
import com.galdanor.lib_business.home.linked.LinkedInfoLiveData
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.lib_business.key.KeyCenter
import com.galdanor.lib_business.config.TicketCache
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.repository.UserRepository
import com.galdanor.lib_business.user.vo.AccountInfo
import com.galdanor.lib_business.user.vo.LoginState
import com.galdanor.lib_business.user.vo.Status
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import com.netease.nimlib.sdk.auth.LoginInfo
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher
import java.util.HashMap

/**
 * Keeps its own private references to the same repositories it hands to UserViewModel, because the
 * constructor parameters are not declared as properties.
 */
open class LoginViewModel(userRepository: UserRepository, nimRepository: NimRepository) :
        UserViewModel(userRepository, nimRepository) {

    private val userRepository = userRepository
    private val nimRepository = nimRepository

    /**
     * Shared by login, autoLogin and both third-party flows. Each of them sets LOGINING first, and
     * logout sets it to null.
     */
    private var loginState: MutableLiveData<LoginState> = MutableLiveData()

    /**
     * Passes through to the repository's LiveData, so clearAccountState writes to the same object
     * that observers hold.
     */
    val accountState: MutableLiveData<LoginState>
        get() = this.userRepository.accountState

    fun clearAccountState() {
        this.userRepository.accountState.value = null
    }

    /**
     * Returns the shared instance itself, so every observer sees the states written by any of the
     * login flows.
     */
    fun getLoginStateLiveData() = loginState


    //用于监听会话
    val logoutStatus: MutableLiveData<Resource<Any>>
        get() = this.userRepository.logoutLiveData as MutableLiveData<Resource<Any>>

    /** The UI reads logoutStatus in the getter form; the JVM name keeps it apart from the property's getter. */
    @JvmName("logoutStatusForUi")
    fun getLogoutStatus(): MutableLiveData<Resource<Any>> = logoutStatus

    /**
     * Nulling the shared logout LiveData stops a later observer from receiving an old logout
     * result.
     */
    fun clearUserStatus() {
        this.userRepository.logoutLiveData.value = null
    }

    /**
     * 通过帐号密码登录，获取accessToken后，先请求票据，再通过票据请求accountInfo
     * @param account
     * @param password
     */
    fun login(account: String, password: String) {

        // Uses setValue, so this call must run on the main thread, as LiveData requires.
        loginState.value = LoginState.LOGINING

        // needInitUser is false here, so the chain skips initUser and fetches account info right
        // after the ticket.
        buildLoginFlow(account, password, loginState, false)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                //登录成功
                if (LinkedInfoLiveData.instance.value != null) {
                    // Marks the linked info as IM-logged-in according to UserInfoCache once the
                    // whole chain has succeeded.
                    var linkedInfo = LinkedInfoLiveData.instance.value
                    if(linkedInfo!=null) {
                        linkedInfo.isImLogin = UserInfoCache.instance.isLoggedIn
                    }
                }

                loginState.value = LoginState.loginSuccess(userRepository.userCache.accountInfo)
            }, {
                // ErrorThrowable failures already posted their specific code inside the chain.
                // Posting here again would replace that code with a generic error.
                when (it) {
                    is ErrorThrowable -> {
                        //NO OP
                    }
                    else -> {
                        loginState.value = LoginState.loginError(it)
                    }
                }
            })
    }

    /**
     * Builds the full password-login chain without subscribing to it. data receives an error state
     * at the step that fails. When needInitUser is true, an initUser call carrying the linked uid,
     * room uid, ticket and channel runs before the account info is loaded again.
     */
    protected fun buildLoginFlow(account: String, password: String, data: MutableLiveData<LoginState>, needInitUser: Boolean): Flowable<LoginInfo> {
        return userRepository.login(account, password)
                .flatMap {
                    if (it.isSuccess) {
                        // The account, uid and database copy must be stored before requestTicket,
                        // because later steps read them back from userCache.
                        userRepository.userCache.accountInfo = it.data
                        userRepository.userCache.currentUid = it.data?.uid
                        userRepository.saveAccountToDb()
                        // The ticket request uses the access token from the login response just
                        // stored.
                        userRepository.requestTicket("multi",it.data?.accessToken)
                    } else {
                        userRepository.clearSession()
                        data.postValue(LoginState.loginError(it.code, it.message))
                        Flowable.error(ErrorThrowable(it.message, it.code!!))
                    }
                }
                .flatMap {
                    if (it.isSuccess) {
                        userRepository.userCache.ticketInfo = it.data
                        TicketCache.cacheTicketInfo(it.data!!)
                        // Loads the account info again after the ticket is cached, because the IM
                        // step needs its netEaseToken and uid.
                        userRepository.accountInfo
                    } else {
                        userRepository.clearSession()

                        data.postValue(LoginState.loginError(it.code, it.message))
                        Flowable.error(ErrorThrowable(it.message, it.code!!))
                    }
                }
                .flatMap {
                    if(needInitUser) {
                        val linkedInfo = LinkedInfoLiveData.instance.value
                        // A null uid is sent as 0. The linked-info fields may be null when no
                        // LinkedInfoLiveData value is set.
                        userRepository.initUser(it.uid ?: 0,0,linkedInfo?.uid,linkedInfo?.roomUid,userRepository.userCache.ticket,linkedInfo?.channel)
                    } else {
                        // Emits a synthetic success so the next step has a result of the same type
                        // and goes on to load the account info.
                        Flowable.just(ServiceResult<String?>(ServiceResult.SUCCESS))
                    }
                }
                .flatMap {
                    if (needInitUser) {
                        if (it.isSuccess) {
                            userRepository.accountInfo
                        } else {
                            data.postValue(LoginState.loginError(it.code, it.message))
                            Flowable.error(ErrorThrowable(it.message, it.code!!))
                        }
                    } else {
                        userRepository.accountInfo
                    }
                }
                .flatMap {
                    userRepository.userCache.accountInfo = it
                    // IM login needs a non-empty netEaseToken and a uid whose Int value is not 0.
                    // Otherwise the chain fails with an ErrorThrowable of code 0 after posting it.
                    if (!TextUtils.isEmpty(it.netEaseToken) && it.uid?.toInt() != 0) {
                        nimRepository.login(it.uid.toString(), it.netEaseToken)
                    } else {
                        var e = ErrorThrowable("云信账号信息为空", 0)
                        data.postValue(LoginState.loginError(e))
                        Flowable.error(e)
                    }
                }
                // An ErrorThrowable has posted its state already and passes on as it is.
                .onErrorResumeNext(Function<Throwable, Publisher<out ServiceResult<LoginInfo>>> {
                    // Any other throwable goes to the inherited getErrorMapper, which turns it
                    // into a ServiceResult for createLoginMapper.
                    if (it is ErrorThrowable) Flowable.error(it) else getErrorMapper<LoginInfo>().apply(it)
                })
                .flatMap(createLoginMapper(data))
    }


    /**
     * 自动登录
     */
    @SuppressLint("CheckResult")
    fun autoLogin(): MutableLiveData<LoginState> {
        // Once an auto-login has succeeded, each call returns a new, empty LiveData instead of
        // loginState, so observers of it never receive a value.
        if(loggedIn) {
            return MutableLiveData()
        }

        loginState.value = LoginState.LOGINING

        // A second call during a running auto-login gets the same LiveData, already set to
        // LOGINING, and no new chain is started.
        if(loginInProgress) {
            return loginState
        }
        loginInProgress = true

        userRepository.accountInfo
            .flatMap {
                //首次登陆时用户uid为0
                if(it.uid == 0L) {
                    // The FIRST_LOGIN code lets the UI tell a first run apart from an expired
                    // login.
                    loginState.postValue(LoginState.loginError(LoginState.FIRST_LOGIN,"首次登陆，前往登陆页面"))
                    return@flatMap Flowable.error(ErrorThrowable("首次登陆，前往登陆页面", "首次登陆，前往登陆页面", LoginState.FIRST_LOGIN))
                }

                // The stored account keeps its tokens in the key fields. They are copied into
                // accessToken and netEaseToken, which the later steps and hasValidToken read.
                it.accessToken = it.accessTokenKey
                it.netEaseToken = it.netEaseTokenKey
                userRepository.userCache.accountInfo = it
                userRepository.userCache.currentUid = it.uid

                // hasValidToken reads the account that was just cached. tokenRefreshed is set
                // before the ticket request, so later calls on this instance see the token as
                // invalid.
                if(hasValidToken()) {
                    tokenRefreshed = true
                    userRepository.requestTicket("multi",it.accessToken!!)
                } else {
                    loginState.postValue( LoginState.loginError(LoginState.TOKEN_INVALIDE, "登录失效，请重新登录"))
                    return@flatMap Flowable.error(ErrorThrowable("登录失效，请重新登录", "登录失效，请重新登录", LoginState.TOKEN_INVALIDE))
                }
            }
            .flatMap {
                // A failed ticket result and a successful result with no data are treated the same
                // way: the session is cleared and the error is posted.
                if (!it.isSuccess) {
                    userRepository.clearSession()
                    loginState.postValue(LoginState.loginError(it.code, it.message))
                    return@flatMap Flowable.error(ErrorThrowable(it.message, it.code!!))
                } else if (it.data == null) {
                    userRepository.clearSession()
                    loginState.postValue(LoginState.loginError(it.code, it.message))
                    return@flatMap Flowable.error(ErrorThrowable(it.message, it.code!!))
                } else {
                    userRepository.userCache.ticketInfo = it.data
                    TicketCache.cacheTicketInfo(it.data!!)

                    // Reuses the cached account when there is one, so no further account fetch is
                    // made.
                    if(userRepository.userCache.accountInfo != null) {
                        Flowable.just<AccountInfo>(userRepository.userCache.accountInfo)
                    } else {
                        userRepository.accountInfo
                    }
                }
            }
            .flatMap {
                userRepository.userCache.accountInfo = it

                if (!TextUtils.isEmpty(it.netEaseToken) && it.uid?.toInt() != 0) {
                    nimRepository.login(it.uid.toString(), it.netEaseToken)
                } else {
                    var e = ErrorThrowable("云信账号信息为空", 0)
                    loginState.postValue( LoginState.loginError(e))
                    Flowable.error(e)
                }
            }
            .flatMap(createLoginMapper(loginState))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loginState.value = LoginState.loginSuccess(userRepository.userCache.accountInfo)
                // loggedIn is set only on success. Both callbacks reset loginInProgress, so a
                // failed auto-login can be tried again.
                loggedIn = true
                loginInProgress = false
            }, {
                it?.printStackTrace()
                when (it) {
                    is ErrorThrowable -> {
                        //NO OP
                    }
                    else -> {
                        loginState.value = LoginState.loginError(it)
                    }
                }
                loginInProgress = false
            })

        return loginState
    }

    private var tokenRefreshed = false
    /**
     * Returns true only when a cached account has a non-empty accessToken and no refresh has
     * happened yet. Example: on the first autoLogin with a stored token it returns true and the
     * ticket is requested; after that tokenRefreshed is true, so any later call returns false.
     */
    fun hasValidToken():Boolean {
        var accountInfo = userRepository.userCache.accountInfo
        if(accountInfo==null) {
            return false
        }
        if(TextUtils.isEmpty(accountInfo.accessToken)) {
            return false
        }

        if(!TextUtils.isEmpty(accountInfo.accessToken) && !tokenRefreshed) {
            return true
        } else {
            return false
        }
    }


    /**
     * Third-party server login with the ids read from a ShareSDK platform. The callers pass
     * platform 1 for WeChat and 2 for QQ. On any failure it logs out of IM, clears the session,
     * user status and loginState, and shows printError only for errors that did not post their own
     * state.
     */
    @SuppressLint("CheckResult")
    private fun loginWithOpenId(openId: String?, unionId: String?, gender: String?, platform:Int, data: MutableLiveData<LoginState>?) {
        data?.postValue(LoginState.LOGINING)
        LogUtils.logDebug("openid="+openId+",gender="+gender)

        // The channel of the current linked info, if any, is sent with the third-party login.
        val linkedInfo = getLinkedInfo().value
        userRepository.loginThird(openId,unionId,platform,linkedInfo?.channel)
                .flatMap {
                    if (it.isSuccess) {

                        userRepository.userCache.accountInfo = it.data
                        userRepository.userCache.currentUid = it.data?.uid
                        // As in the password flow, the account must be in userCache and the
                        // database before the ticket step reads it.
                        userRepository.saveAccountToDb()
                        //检测票据
                        userRepository.requestTicket("multi",it.data?.accessToken)
                    } else {
                        userRepository.clearSession()
                        data?.postValue(LoginState.loginError(it.code, it.message))
                        Flowable.error(ErrorThrowable(it.message, it.code!!))
                    }
                }
                .flatMap {
                    if (it.isSuccess) {
                        userRepository.userCache.ticketInfo = it.data
                        TicketCache.cacheTicketInfo(it.data!!)
                        userRepository.accountInfo
                    } else {
                        userRepository.clearSession()
                        data?.postValue(LoginState.loginError(it.code, it.message))
                        Flowable.error(ErrorThrowable(it.message, it.code!!))
                    }
                }

                .flatMap {
                    userRepository.userCache.accountInfo = it
                    if (!TextUtils.isEmpty(it.netEaseToken) && it.uid?.toInt() != 0) {
                        nimRepository.login(it.uid.toString(), it.netEaseToken)
                    } else {
                        var e = ErrorThrowable("云信账号信息为空", 0)
                        data?.postValue(LoginState.loginError(e))
                        Flowable.error(e)
                    }
                }
                .flatMap(createLoginMapper(data))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    data?.value = LoginState.loginSuccess(userRepository.userCache.accountInfo)
                }, {
                    nimRepository.logout()
                    userRepository.clearSession()
                    getUserStatus().value = null
                    // loginState is cleared on failure whatever LiveData was passed as data. Both
                    // callers pass loginState, so the error set below replaces the null.
                    loginState.value = null
                    if (it !is ErrorThrowable) {
                        data?.value = LoginState.printError(it)
                    }
                })
    }

    //微信登录逻辑，主要是取openid，unionid等第三方信息
    fun loginWithWechat() {

        loginState.value = LoginState.LOGINING

        // Looks up the WeChat platform. Login goes on only when the client is installed; otherwise
        // the state becomes THIRD_LOGIN_NO_INSTALL.
        var platform = ShareSDK.getPlatform(Wechat.NAME)
        if(platform != null && !platform.isClientValid) {//客户端是否存在
            loginState.value = LoginState(Status.THIRD_LOGIN_NO_INSTALL)
        } else {
            // Drops any stored authorization first, so showUser goes through the authorization
            // step again.
            if(platform.isAuthValid) {
                platform.removeAccount(true)
            }

            // The listener callbacks use postValue, which works from any thread.
            platform.setPlatformActionListener(object : PlatformActionListener {
                override fun onComplete(platform: Platform?, i: Int, hashMap: HashMap<String, Any>?) {
                    LogUtils.logWarning("获取微信返回信息：$hashMap")

                    // THIRD_LOGIN_SUCCESS is posted for every completion, but the server login
                    // only starts when the action code equals 8.
                    loginState.postValue(LoginState.THIRD_LOGIN_SUCCESS)
                    if (i == 8) {
                        var db = platform?.db
                        // The user id, the "unionid" entry and the gender come from the platform's
                        // db after authorization.
                        loginWithOpenId(db?.userId,db?.get("unionid"),db?.userGender,1, loginState)
                    }
                }


                override fun onCancel(platform: Platform?, i: Int) {
                    LogUtils.logWarning("wx登录取消: $i")
                    loginState.postValue(LoginState(Status.THIRD_LOGIN_CANCEL))

                }

                override fun onError(platform: Platform?, i: Int, throwable: Throwable?) {
                    LogUtils.logWarning("wx登录失败: $i")
                    throwable?.printStackTrace()
                    loginState.postValue(LoginState(Status.THIRD_LOGIN_FAIL))
                }
            })
            // Disables SSO, then showUser(null) starts the request whose result arrives in the
            // listener above.
            platform.SSOSetting(false)
            platform.showUser(null)
        }
    }

    //QQ登录逻辑
    fun loginWithQq() {
        loginState.value = LoginState.LOGINING

        // Same flow as loginWithWechat, with the QQ platform and code 2 sent to the server.
        var platform = ShareSDK.getPlatform(QQ.NAME)
        if(platform != null && !platform.isClientValid) {//客户端是否存在
            loginState.value = LoginState(Status.THIRD_LOGIN_NO_INSTALL)
        } else {
            if(platform.isAuthValid) {
                platform.removeAccount(true)
            }

            platform.setPlatformActionListener(object : PlatformActionListener {
                override fun onComplete(platform: Platform?, i: Int, hashMap: HashMap<String, Any>?) {
                    LogUtils.log("获取QQ返回信息：$hashMap, code=$i")

                    // As with WeChat, success is posted first and the server login only runs for
                    // action code 8.
                    loginState.postValue(LoginState.THIRD_LOGIN_SUCCESS)
                    if (i == 8) {
                        var db = platform?.db
                        loginWithOpenId(db?.userId,db?.get("unionid"),db?.userGender,2, loginState)
                    }
                }

                override fun onCancel(platform: Platform?, i: Int) {
                    LogUtils.logWarning("QQ登录取消: $i")
                    loginState.postValue(LoginState(Status.THIRD_LOGIN_CANCEL))
                }

                override fun onError(platform: Platform?, i: Int, throwable: Throwable?) {
                    LogUtils.logWarning("QQ登录失败: $i")
                    throwable?.printStackTrace()
                    loginState.postValue(LoginState(Status.THIRD_LOGIN_FAIL))
                }
            })
            // Disables SSO, then showUser(null) starts the QQ request whose result arrives in the
            // listener above.
            platform.SSOSetting(false)
            platform.showUser(null)
        }
    }


    /**
     * 登出逻辑，可登出服务器也可单独登出云信
     */
    @SuppressLint("CheckResult")
    fun logout(logoutServer: Boolean): LiveData<Resource<Any>> {

        // With logoutServer true, local state is cleared only after the server confirms. With
        // false, everything is cleared at once without a server call.
        if (logoutServer) {
            userRepository.logout().observeOn(AndroidSchedulers.mainThread()).subscribe({
                if (it == null || !it.isSuccess) {
                    LogUtils.logDebug("登出登录失败${it}")
                    // The second clearUserStatus call nulls logoutLiveData right after it is
                    // set, so observers have to react to the transient error value.
                    userRepository.logoutLiveData.value = Resource.FACTORY.error(ErrorThrowable(it?.message, it?.code!!), null)
                    clearUserStatus()
                } else {
                    LogUtils.logDebug("退出登录成功...")
                    // Cleanup order: IM logout, user status, login state, then session. The key
                    // state is invalidated last, after observers have been told.
                    nimRepository.logout()
                    getUserStatus().value = null
                    loginState.value = null
                    userRepository.clearSession()
                    // The success value is set and then cleared at once, so logoutLiveData ends
                    // up null and an observer that attaches later does not see a stale logout.
                    userRepository.logoutLiveData.value = Resource.FACTORY.success(Any())
                    clearUserStatus()

                    //注销逻辑
                    KeyCenter.sInstance.setInvalid()
                }
            }, {
                    // A stream error leaves the session and IM login as they are, and only reports
                    // the failure.
                    it?.printStackTrace()
                    userRepository.logoutLiveData.value = Resource.FACTORY.error(ErrorThrowable(it), null)
                    clearUserStatus()
            })
        } else {
            // Same local cleanup as the server-success branch, done synchronously on the calling
            // thread.
            nimRepository.logout()
            getUserStatus().value = null
            loginState.value = null
            userRepository.clearSession()
            userRepository.logoutLiveData.value = Resource.FACTORY.success(Any())
            clearUserStatus()

            //注销逻辑
            KeyCenter.sInstance.setInvalid()
        }

        // The same logoutLiveData instance is returned on every path, so callers observe the
        // outcome here even when the server call is still pending.
        return userRepository.logoutLiveData as LiveData<Resource<Any>>
    }

    /**
     * Guard flags read and written only by autoLogin. loggedIn stays true for the life of this
     * view model, and loginInProgress blocks parallel runs.
     */
    private var loggedIn = false
    private var loginInProgress = false

    /**
     * The final step unwraps LoginInfo; a failed result posts its login error to stateLiveData and
     * becomes an ErrorThrowable, and its code must be non-null or the !! throws instead.
     */
    private fun createLoginMapper(stateLiveData: MutableLiveData<LoginState>?): Function<ServiceResult<LoginInfo>, Flowable<LoginInfo>> {
        //拿到最终结果
        return Function {
            // A successful result emits its data as the chain's single LoginInfo, which the
            // subscribers do not read; they take the account from userCache instead.
            if (it.isSuccess) {
                Flowable.just(it.data)
            } else {
                stateLiveData?.postValue(LoginState.loginError(it.code, it.message))
                Flowable.error(ErrorThrowable(it.message, it.code!!))
            }
        }
    }

}
