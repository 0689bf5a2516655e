/*
 * Provides the user and account operations (login, registration, profile, follow lists, wallet,
 * session teardown) by combining the remote UserApi, the local MiYinDatabase DAOs and the shared
 * in-memory UserInfoCache. Remote calls come back as Flowables subscribed on the io scheduler, and
 * the social and wallet calls are also observed on the main thread. Session state lives in
 * userCache: after a login result has been put into it, saveAccountToDb copies it into the account
 * table with masked tokens, and clearSession wipes cache, tables and ticket cache together.
 * Passwords and JSON request bodies are encrypted through KeyCenter before they are sent.
 */
package com.galdanor.lib_business.user.repository

import com.google.gson.JsonObject
import com.galdanor.lib_business.config.TicketCache
import com.galdanor.lib_business.home.linked.LinkedInfoLiveData
import com.galdanor.lib_business.key.KeyCenter
import com.galdanor.lib_business.source.MiYinDatabase
import com.galdanor.lib_business.user.api.UserApi
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.ui.RegisterViewModel
import com.galdanor.lib_business.user.vo.AccountInfo
import com.galdanor.lib_business.user.vo.TicketInfo
import com.galdanor.lib_business.user.vo.User
import com.galdanor.lib_business.user.vo.WalletInfo
import com.galdanor.lib_business.user.vo.body.LoginBody
import com.galdanor.lib_common.base.repository.Repository
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import cn.velrovo.utilscore.log.LogUtils

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UserRepository constructor(private val userApi: UserApi, private val db: MiYinDatabase) : Repository {

    /**
     * Singleton handles with private setters, so callers share the same cache and LiveData objects
     * but cannot swap them.
     */
    var userCache: UserInfoCache = UserInfoCache.instance
        private set
    var logoutLiveData: LogoutLiveData = LogoutLiveData.INSTANCE
        private set
    var accountState: RegisterLiveData = RegisterLiveData.INSTANCE
        private set

    /**
     * A cache hit emits right away; otherwise the value is read from the database, and the loaded
     * value is not written back into userCache here.
     */
    val accountInfo: Flowable<AccountInfo>
        get() = if (userCache.accountInfo != null) {
            Flowable.just(userCache.accountInfo)
        } else loadAccountFromDb()

    /**
     * Emits exactly one item: AccountInfo(0L) when the table is empty, or else its first row,
     * which is the only row saveAccountToDb ever leaves.
     */
    private fun loadAccountFromDb(): Flowable<AccountInfo> {
        return Flowable.fromCallable { db.userRelationDao().getAccounts() }
            .flatMap { list ->
                if (list.isEmpty()) {
                    Flowable.just(AccountInfo(0L))
                } else Flowable.just(list[0])
            }
            .subscribeOn(Schedulers.io())
    }

    fun logout(): Flowable<ServiceResult<Any>> {
        return userApi.logout(userCache.accountInfo?.accessToken)
            .subscribeOn(Schedulers.io())
    }

    fun requestTicket(issueType: String, extra: String?): Flowable<ServiceResult<TicketInfo>> {
        return userApi.requestTicket(issueType, extra)
            .subscribeOn(Schedulers.io())
    }

    fun checkBindPhone(uid: Long?, phone: String?): Flowable<ServiceResult<Any>> {
        // The io scheduler applies only to the API branch, because subscribeOn binds to the else
        // expression; a null uid or phone emits a SUCCESS result at once on the subscriber's
        // thread.
        return if (uid == null || phone == null) Flowable.just(ServiceResult(ServiceResult.SUCCESS, "", null)) else userApi.isBindPhone(uid, phone)
            .subscribeOn(Schedulers.io())
    }

    fun getUser(uid: Long?): Flowable<ServiceResult<User?>> {
        return if (uid == null) {
            // A null uid fails the stream instead of emitting a result, so callers must handle
            // onError.
            Flowable.error(ErrorThrowable("", 0))
        } else Flowable.create<ServiceResult<User?>>({ e ->
                            e.onNext(ServiceResult(ServiceResult.SUCCESS, "Success", db.userDao().getUser(uid)))
                            e.onComplete()
                        }, BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io())
    }

    fun fetchUserByUid(uid: Long?): Flowable<ServiceResult<User>> {
        // uid must be non-null; the !! throws before any Flowable is built.
        return userApi.getUserByUid(uid!!)
            .subscribeOn(Schedulers.io())
    }

    fun cacheUser(uid: Long?, user: User?) {
        // Only a positive uid with a user is cached, so for example uid 0 or -1 is silently
        // dropped.
        if (uid != null
            && uid > 0
            && user != null
        ) {
            userCache.putUser(uid, user)
        }
    }

    fun saveUserToDb(user: User?) {
        if (user == null) {
            return
        }
        // A null user is ignored above; the save runs inside a database transaction.
        db.runInTransaction { db.userDao().saveUser(user) }
    }

    fun clearSession() {
        // The cached session is gone at once (before a failure it goes with is posted); the stores on io.
        userCache.accountInfo = null
        userCache.walletInfo = null
        userCache.ticketInfo = null
        Single.create(SingleOnSubscribe<Boolean> { emitter ->
            LinkedInfoLiveData.instance.postValue(null)
            db.userRelationDao().clearAccounts()
            db.userDao().clearUsers()
            db.roomDao().clear()
            TicketCache.cacheTicketInfo(TicketInfo())
            emitter.onSuccess(true)
        }).subscribeOn(Schedulers.io()).subscribe()
    }

    fun login(account: String, password: String): Flowable<ServiceResult<AccountInfo>> {
        val encryptPwd = KeyCenter.sInstance.encrypt(password)
        // The same account string is sent as both phone and username, and only the password is
        // encrypted; the client and grant fields come from LoginBody.
        val loginBody = LoginBody(account, account, encryptPwd)
        return userApi.loginByBody(
            loginBody.phone,
            loginBody.username,
            loginBody.password,
            loginBody.client_id,
            loginBody.grant_type,
            loginBody.client_secret
        )
            .subscribeOn(Schedulers.io())
    }

    fun loginThird(openId: String?, unionId: String?, openType: Int, channel: String?): Flowable<ServiceResult<AccountInfo>> {
        // The whole JSON object is serialized and encrypted as one string, so the server gets a
        // single opaque payload instead of separate fields.
        val body = JsonObject()
        body.addProperty("openId", openId)
        body.addProperty("openType", openType)
        body.addProperty("unionid", unionId)
        body.addProperty("linkedmeChannel", channel)
        body.addProperty("consts", "MIYIN")
        val json = body.toString()
        val encrypt = KeyCenter.sInstance.encrypt(json)
        return userApi.loginByThird(encrypt).subscribeOn(Schedulers.io())
    }

    fun saveAccountToDb() {
        // Clearing before saving inside one transaction keeps at most one account row, and a
        // failure rolls back the clear as well.
        db.runInTransaction {
            LogUtils.logDebug("", userCache.accountInfo?.uid)
            db.userRelationDao().clearAccounts()
            val accountInfo = userCache.accountInfo
            val uid = accountInfo?.uid
            // Requires userCache.accountInfo with a non-null accessToken; otherwise the !! throws
            // inside the transaction. Only accessToken and netEaseToken are masked, and the other
            // fields are copied as they are.
            val accessToken = transformChars(accountInfo?.accessToken!!)
            val netEaseToken = transformChars(accountInfo.netEaseToken)
            db.userRelationDao().saveAccount(
                AccountInfo(
                    uid,
                    accessToken,
                    netEaseToken,
                    accountInfo.tokenType,
                    accountInfo.refreshToken,
                    accountInfo.expiresIn,
                    accountInfo.scope, accountInfo.jti
                )
            )
        }
    }

    // Masks a token before storage: the first char is shifted left, every other char is bit-inverted.
    private fun transformChars(source: String?): String? {
        if (source == null) {
            return null
        }
        val sourceChars: CharArray = source.toCharArray()
        val resultChars = CharArray(sourceChars.size)
        for (i in sourceChars.indices) {
            if (i == 0) {
                // For example 'a' (97) becomes char 194. The shift widens to Int, and toChar keeps
                // only the low 16 bits.
                resultChars[i] = (sourceChars[i].toInt() shl 1).toChar()
                continue
            }
            // inv flips all bits of the Int, and toChar keeps the low 16 bits, so 'b' (0x0062)
            // becomes 0xFF9D.
            resultChars[i] = sourceChars[i].toInt().inv().toChar()
        }
        return String(resultChars)
    }

    fun register(registerBody: RegisterViewModel.RegisterBody): Flowable<ServiceResult<Int>> {
        return userApi.register(
            registerBody.phone,
            registerBody.smsCode,
            registerBody.password,
            registerBody.linkedmeChannel
        ).subscribeOn(Schedulers.io())
    }

    fun initUser(uid: Long, openType: Int, avatar: String?, nickname: String?, dob: String?, gender: String?): Flowable<ServiceResult<Any>> {
        return userApi.initUser(uid, openType, avatar, nickname, gender, dob)
            .subscribeOn(Schedulers.io())
    }

    fun updateUser(
        uid: Long?,
        nickname: String?,
        avatar: String?,
        slogan: String?,
        region: String?,
        dob: String?,
        profession: String?,
        hobby: String?,
        emotionState: String?,
        interestSex: Int?
    ): Flowable<ServiceResult<User>> {
        // uid, nickname and avatar are required, and a missing one returns paramError without a
        // network call; the other fields may be null.
        return if (uid == null || nickname == null || avatar == null) {
            Flowable.just(ServiceResult.paramError())
        } else userApi.updateUser(
            uid,
            nickname,
            avatar,
            slogan,
            region,
            dob,
            profession,
            hobby,
            emotionState,
            interestSex
        )
            .subscribeOn(Schedulers.io())
    }

    fun requestSmsCode(phone: String, type: Int): Flowable<ServiceResult<Any>> {
        val params = JsonObject()
        params.addProperty("phone", phone)
        params.addProperty("type", type)
        // Built the same way as loginThird: a small JSON object including the consts marker,
        // encrypted as a whole before sending.
        params.addProperty("consts", "MIYIN")
        val json = params.toString()
        val encrypt = KeyCenter.sInstance.encrypt(json)
        return userApi.requestSMSCodeV2(encrypt)
            .subscribeOn(Schedulers.io())
    }

    fun resetPassword(phone: String, smsCode: String, newPwd: String): Flowable<ServiceResult<Any>> {
        // Only the new password is encrypted; phone and SMS code go as plain parameters.
        val encrypt = KeyCenter.sInstance.encrypt(newPwd)
        return userApi.requestResetPwd(phone, smsCode, encrypt).subscribeOn(Schedulers.io())
    }

    fun getWalletInfo(uid: Long, ticket: String): Flowable<WalletInfo> {
        return userApi.getMySelfWalletInfo(uid, ticket)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { t ->
                if (t.isSuccess) {
                    userCache.walletInfo = t.data
                    Flowable.just(t.data)
                } else {
                    LogUtils.logWarning("" + t.message)
                    Flowable.error<WalletInfo>(Throwable(t.message))
                }
            }
    }

    fun bindPhone(phone: String?, smsCode: String?): Flowable<ServiceResult<Any>> {
        val currentTicket = userCache.ticketInfo
        // Uses the first ticket only. A missing ticketInfo or tickets list gives a null ticket,
        // while an empty list makes get(0) throw.
        val ticket = currentTicket?.tickets?.get(0)?.ticket
        return userApi.bindPhone(phone, userCache.currentUid, ticket, smsCode).subscribeOn(Schedulers.io())
    }

    fun isFollow(uid: Long?, followedUid: Long?): Flowable<ServiceResult<Boolean>> {
        // Null ids give paramError immediately; only the API branch is switched to io and observed
        // on the main thread, and the same shape applies to follow, getFanList and
        // getAttentionList.
        return if (uid == null || followedUid == null) {
            Flowable.just(ServiceResult.paramError())
        } else userApi.isFollow(uid, followedUid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun follow(uid: Long?, followedUid: Long?, type: Int, action: String?): Flowable<ServiceResult<Any>> {
        // action must be non-null too, alongside both ids.
        return if (uid == null || followedUid == null || action == null) {
            Flowable.just(ServiceResult.paramError())
        } else userApi.follow(uid, followedUid, type, action)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getFanList(uid: Long?, page: Int, len: Int): Flowable<ServiceResult<List<User>>> {
        return if (uid == null) {
            Flowable.just(ServiceResult.paramError())
        } else userApi.fanList(uid, page, len)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getAttentionList(uid: Long?, page: Int, len: Int): Flowable<ServiceResult<List<User>>> {
        return if (uid == null) {
            Flowable.just(ServiceResult.paramError())
        } else userApi.attentionList(uid, page, len)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun isNewUser(): Flowable<ServiceResult<Int>> {
        // Reads the singleton directly rather than userCache; both uid and ticket must be present,
        // and either one missing returns paramError.
        val curUid: Long? = UserInfoCache.instance.currentUid
        return if (curUid != null) {
            val token: String? = UserInfoCache.instance.ticket
            if (token != null) {
                userApi.isNewUser(curUid, token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            } else {
                Flowable.just(ServiceResult.paramError())
            }
        } else {
            Flowable.just(ServiceResult.paramError())
        }
    }
}
