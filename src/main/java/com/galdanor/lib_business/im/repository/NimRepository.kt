/*
 * Wraps the NIM IM SDK for the app: login and logout, online-status tracking with automatic
 * re-login, broadcast observation, user and blacklist lookups, and chat room sends that carry
 * member extension data. init registers the status observer and the custom attachment parser. That
 * observer writes statusCode and statusLiveData. isLoggedIn and the re-login check read those
 * together with loginInfo, which login sets and logout clears. Most operations run blocking
 * syncRequest calls on the io scheduler and report SDK failures as ServiceResult items rather than
 * stream errors. sendChatRoomMessage gathers members from RoomInfoCache, fetches the missing ones,
 * then hands them to SendChatRoomMessageMapper.
 */
package com.galdanor.lib_business.im.repository

import com.google.gson.JsonParser
import com.galdanor.lib_business.config.TicketCache
import com.galdanor.lib_business.im.ImSession
import com.galdanor.lib_business.im.cache.CacheBootstrap
import com.galdanor.lib_business.room.attachment.MyMsgAttachmentParser
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_common.base.repository.Repository
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import cn.velrovo.utilscore.util.CollectionUtils
import cn.velrovo.utilscore.log.LogUtils
import com.netease.nimlib.sdk.NIMChatRoomSDK
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.NIMSDK
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

@Suppress("UNUSED")
class NimRepository : Repository {

    companion object {
        /**
         * Lazily created shared instance; loginInfo and statusCode belong to each instance, so
         * callers must use this one to see the same login state.
         */
        val INSTANCE: NimRepository by lazy { NimRepository() }
    }

    /**
     * Last status pushed by the SDK observer; null before the first callback and after logout.
     */
    private var statusCode: StatusCode? = null
    /**
     * Credentials of the last successful login; logout clears them, and the status observer reuses
     * them for re-login.
     */
    private var loginInfo: LoginInfo? = null
    private val roomInfoCache = RoomInfoCache.INSTANCE
    private val jsonParser = JsonParser()

    /** Called once at start (MiYinApp), before the first login. */
    fun init(register: Boolean) {
        // The register flag is passed through to both SDK observe calls as their register
        // argument.
        observeOnlineStatus(register)
        NIMSDK.getMsgService().registerCustomAttachmentParser(MyMsgAttachmentParser())
        observeBroadcast(register)
    }

    /**
     * Mirrors statusCode for UI observers; it uses setValue, which LiveData requires to be called
     * on the main thread.
     */
    val statusLiveData = android.arch.lifecycle.MutableLiveData<StatusCode>()

    fun login(uid: String, token: String?): Flowable<ServiceResult<LoginInfo>> {
        // Each subscription performs one blocking login and emits one item with no completion;
        // failures arrive as ServiceResult items, not as onError.
        return Flowable.create<ServiceResult<LoginInfo>>({ emitter ->
            val info = LoginInfo(uid, token)
            val result = NIMClient.syncRequest(NIMSDK.getAuthService().login(info))
            // Success needs both no exception and code 200. For example, code 302 with no
            // exception takes the else branch, and toErrorMessage supplies its text.
            if (result.exception == null && result.code == 200) {
                // Before success is reported, the credentials are stored for re-login and in the
                // ticket cache, the session account is set, cache building starts, and
                // notifications are turned on.
                loginInfo = info
                TicketCache.cacheLoginInfo(info)
                ImSession.getInstance().setAccount(uid)
                CacheBootstrap.buildAsync()
                NIMClient.toggleNotification(true)
                emitter.onNext(ServiceResult(ServiceResult.SUCCESS, null, info))
                LogUtils.log("登录云信成功...")
            } else {
                LogUtils.logDebug("云信登录异常...异常码=${result.code}")
                // An exception message takes priority over the code mapping; the SDK code is still
                // kept as the result code.
                val error = if (result.exception != null) result.exception?.message else toErrorMessage(result.code)
                val errorResult: ServiceResult<LoginInfo> = ServiceResult(result.code, error)
                emitter.onNext(errorResult)
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
    }

    /**
     * Maps SDK login failure codes to user-facing text; null or any unlisted code, such as 400,
     * gets the generic message.
     */
    private fun toErrorMessage(code: Int?): String {
        return when (code) {
            302 -> "用户名或密码错误"
            408 -> "请求超时，请重新登录"
            201 -> "版本太低，请升级新版本"
            404 -> "没有该用户"
            422 -> "账号被禁用"
            301 -> "账号已被封禁"
            500, 503, 514 -> "服务器异常"
            315 -> "您的ip也被限制访问"
            415 -> "网络不可用，请检查您的网络"
            else -> "操作异常，请稍后再试"
        }
    }

    fun logout() {
        NIMSDK.getAuthService().logout()
        // Clearing loginInfo makes isLoggedIn false at once and stops the status observer from
        // re-logging in with old credentials.
        loginInfo = null
        statusLiveData.setValue(null)
        statusCode = null
    }

    /**
     * Both are needed: loginInfo shows that a login succeeded here, and statusCode shows that the
     * SDK connection is up now.
     */
    fun isLoggedIn() = loginInfo != null && statusCode == StatusCode.LOGINED

    /**
     * 监听用户登录的网络状态
     */
    private fun observeOnlineStatus(register: Boolean) {
        NIMSDK.getAuthServiceObserve()
                .observeOnlineStatus(Observer { statusCode ->
                    LogUtils.logDebug("IM 用户登录状态改变监听回调: $statusCode")
                    this.statusCode = statusCode
                    statusLiveData.setValue(statusCode)
                    // Re-login uses the stored credentials; the returned Flowable is subscribed
                    // here so the request is sent.
                    if (statusCode != null && statusCode.shouldReLogin() && (loginInfo != null && loginInfo?.account != null)) {
                        // Failed logins arrive as items and are ignored by the empty onNext; only
                        // thrown errors reach the log callback.
                        login(loginInfo?.account!!, loginInfo?.token)
                                .subscribe({ }, { LogUtils.logDebug("云信重新登录异常...${it.message}") })
                    }
                }, register)
    }

    /**
     * 监听来自云信的全局广播
     */
    private fun observeBroadcast(register: Boolean) {
        NIMSDK.getMsgServiceObserve().observeBroadcastMessage(Observer { message ->
            LogUtils.logDebug("来自 ${message?.fromAccount} 的云信全局广播通知: ${message?.content}")
            // Broadcasts with null content are skipped; non-JSON content is logged and skipped.
            message?.content?.let {
                try {
                    val messageData = jsonParser.parse(message.content)
                    messageData.getAsJsonObject()
                } catch (e: Exception) {
                    LogUtils.logDebug("云信全局广播内容解析异常: ${e.message}")
                }
            }
        }, register)
    }

    //根据用户 ID 获取用户信息
    fun fetchUserInfos(accounts: MutableList<String>): Flowable<List<NimUserInfo>> {
        return Flowable.create<List<NimUserInfo>>({ emitter ->
            val result = NIMClient.syncRequest(NIMSDK.getUserService().fetchUserInfo(accounts))
            emitResult(result, emitter)
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
    }

    fun addToBlacklist(uid: Long?): Flowable<ServiceResult<Void>> {
        // A null uid fails at once with code -1000, without any SDK call.
        uid ?: return Flowable.error<ServiceResult<Void>>(ErrorThrowable("拉黑目标不存在", -1000))

        // No subscribeOn is applied, so the request starts on the subscribing thread and the
        // result comes back through the SDK callback.
        return Flowable.create(AddToBlacklistEmitter(uid!!), BackpressureStrategy.BUFFER)
    }

    fun removeFromBlacklist(uid: Long?): Flowable<ServiceResult<Void>> {
        uid ?: return Flowable.error<ServiceResult<Void>>(ErrorThrowable("拉黑目标不存在", -1000))

        // Same null handling and threading as addToBlacklist.
        return Flowable.create(RemoveFromBlacklistEmitter(uid!!), BackpressureStrategy.BUFFER)
    }

    fun fetchBlacklist(): Flowable<ServiceResult<List<NimUserInfo>>> {
        // These lookups run when the method is called, on the caller's thread, not at
        // subscription.
        val accounts = NIMSDK.getFriendService().blackList
        if (accounts.isEmpty()) {
            // An empty blacklist is a success with null data, not an empty list.
            return Flowable.just(ServiceResult(ServiceResult.SUCCESS, "无黑名单", null))
        }
        val infoList = NIMSDK.getUserService().getUserInfoList(accounts)
        // Local infos are used only if every account has one. For example, 3 blacklisted accounts
        // with 2 cached infos lead to a server fetch of all 3.
        if (infoList != null && infoList.size == accounts.size) {
            return Flowable.just(ServiceResult(ServiceResult.SUCCESS, "成功", infoList))
        }
        return Flowable.create<ServiceResult<List<NimUserInfo>>>({ emitter ->
            val result = NIMClient.syncRequest(NIMSDK.getUserService().fetchUserInfo(accounts))
            emitServiceResult(result, emitter)
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
    }

    /**
     * 补全发送者与麦上成员的扩展信息后发送聊天室消息
     */
    fun sendChatRoomMessage(chatRoomMessage: ChatRoomMessage, resend: Boolean): Flowable<ServiceResult<ChatRoomMessage>> {
        // Both lists are created once per call and filled during subscription. The mapper gets
        // this same resultMember list and appends the fetched members to it.
        val resultMember = ArrayList<ChatRoomMember>(10)
        val fetchAccount = ArrayList<String>(10)
        return Flowable.create<List<ChatRoomMember>>({ emitter ->
            val chatRoomMember = roomInfoCache.findRoomMemberByAccount(chatRoomMessage.fromAccount)
            // The sender counts as complete only if it is cached with an extension; otherwise its
            // account is queued for fetching.
            if (chatRoomMember == null || chatRoomMember.extension == null) {
                fetchAccount.add(chatRoomMessage.fromAccount)
            } else {
                resultMember.add(chatRoomMember)
            }

            // Walks the mic queue by index through keyAt and then looks up each key; empty slots
            // and seats without a member are dropped.
            val micQueue = roomInfoCache.micQueue
            (0 until micQueue.size()).map { micQueue.keyAt(it) }
                    .map { micQueue[it] }
                    .filterNotNull()
                    .filter { it.mChatRoomMember != null }
                    .forEach {
                        val member = it.mChatRoomMember
                        // member is never null here because of the filter above, so the first test
                        // never selects the fetch branch.
                        if (member == null || member.extension == null) {
                            fetchAccount.add(it.mChatRoomMember?.account!!)
                        } else {
                            resultMember.add(it.mChatRoomMember!!)
                        }
                    }
            // Emits only the members already known; the flatMap reads fetchAccount to decide
            // whether more must be fetched.
            emitter.onNext(resultMember)
            emitter.onComplete()
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    // Fetched members become the mapper input, and the cached ones are already in
                    // resultMember. For example, an uncached sender plus 2 complete mic members
                    // gives resultMember 2, the fetch returns 1, and the mapper sends with 3.
                    if (!CollectionUtils.isEmpty(fetchAccount)) {
                        fetchRoomMembers(fetchAccount)
                    } else
                        Flowable.just(ServiceResult(ServiceResult.SUCCESS, "", it))
                }
                .subscribeOn(Schedulers.io())
                .flatMap(SendChatRoomMessageMapper(resultMember, chatRoomMessage, resend))
    }

    private fun fetchRoomMembers(account: List<String>): Flowable<ServiceResult<List<ChatRoomMember>>> {
        return Flowable.create<ServiceResult<List<ChatRoomMember>>>({ emitter ->
            val roomVo = roomInfoCache.room
            // Without a current room there is no room to query, so this path signals an error
            // instead of a result.
            if (roomVo == null || CollectionUtils.isEmpty(account)) {
                emitter.onError(ErrorThrowable("RoomVo  is null or accounts is null"))
                return@create
            }
            // The room id goes to the SDK as a string. An SDK failure is emitted as a
            // ServiceResult carrying its code, which the mapper then turns into an error.
            NIMClient.syncRequest(NIMChatRoomSDK.getChatRoomService().fetchRoomMembersByIds(roomVo.roomId.toString(), account))
                    .let {
                        emitter.onNext(ServiceResult(it.code, it.exception?.message, it.data))
                        emitter.onComplete()
                    }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
    }

}
