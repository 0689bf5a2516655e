/*
 * Backs a chat room screen by combining three sources: REST calls through roomApi, a local
 * database through miYinDatabase, and the NIM chat room SDK for entering rooms, member lists, mic
 * queue slots and admin actions. Most methods return RxJava Flowables. Blocking SDK requests run
 * through NIMClient.syncRequest inside Flowable.create with subscribeOn(io), while callback-based
 * SDK requests are adapted by small private FlowableOnSubscribe classes whose callbacks push a
 * ServiceResult. Member lists are merged and ordered by sortMembersByRole, which reads the mic
 * queue of the shared RoomInfoCache singleton and, when asked, rebuilds its member, manager and
 * owner entries.
 */
package com.galdanor.lib_business.room.source

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.galdanor.lib_business.agora.AgoraManager
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.lib_business.im.api.ChatRoomManager
import com.galdanor.lib_business.room.RoomApi
import com.galdanor.lib_business.room.attachment.BaseMsgAttachment
import com.galdanor.lib_business.room.attachment.CarMsgAttachment
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.room.vo.OnlineChatMember
import com.galdanor.lib_business.room.vo.RoomBgVo
import com.galdanor.lib_business.room.vo.RoomConsumeVo
import com.galdanor.lib_business.room.vo.RoomEvent
import com.galdanor.lib_business.room.vo.RoomQueueInfo
import com.galdanor.lib_business.room.vo.RoomTagVo
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.lib_business.source.MiYinDatabase
import com.galdanor.lib_business.source.NetworkBoundResource
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.vo.User
import com.galdanor.lib_business.vo.PageBody
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_common.base.repository.Repository
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import cn.velrovo.utilscore.log.LogUtils
import com.netease.nimlib.sdk.NIMChatRoomSDK
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder
import com.netease.nimlib.sdk.chatroom.constant.MemberQueryType
import com.netease.nimlib.sdk.chatroom.constant.MemberType
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData
import com.netease.nimlib.sdk.chatroom.model.MemberOption
import com.netease.nimlib.sdk.util.Entry
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * All member and mic state lives in roomLocalCache, a process-wide singleton, so every instance of
 * this repository reads and writes the same cache.
 */
class RoomRepository(private val mAgoraManager: AgoraManager, private val netEaseImManager: ChatRoomManager, private val miYinDatabase: MiYinDatabase, private val roomApi: RoomApi) : RoomSource(), Repository {

    private val roomLocalCache = RoomInfoCache.INSTANCE
    private val gson = Gson()

    /**
     * Hands out the LiveData held by netEaseImManager itself, so every observer shares one event
     * stream and sees whatever the manager posts to it.
     */
    fun observeRoomEvents(): MutableLiveData<RoomEvent> {
        return netEaseImManager.roomEvents
    }

    /**
     * Passes the room id and uid straight to AgoraManager without checks, nulls included.
     */
    fun joinAgoraChannel(roomId: Long?, uid: Long?) {
        mAgoraManager.joinChannel(roomId, uid)
    }

    fun leaveAgoraChannel() {
        mAgoraManager.leaveChannel()
    }

    /**
     * shouldFetch always answers true and this override adds no saveCallResult or loadFromDb step,
     * so the search result comes from roomApi.openRoom alone.
     */
    fun searchRooms(uid: Long?, roomId: String?, keyword: String?): LiveData<Resource<RoomVo>> {
        return object : NetworkBoundResource<RoomVo, RoomVo>() {
            override fun isLocalOnly() = true
            override fun shouldFetch(data: RoomVo?) = true
            override fun createCall(): Flowable<ServiceResult<RoomVo>> {
                return roomApi.openRoom(uid, roomId, keyword)
            }
        }.getAsLiveData()
    }

    /**
     * Also fetches on every call, but a non-null server RoomVo is written with roomDao().setRoom
     * and the LiveData comes from roomDao().getRoom(). The screen therefore reads the stored row
     * rather than the raw response. A null response returns early and leaves the stored room
     * unchanged.
     */
    fun loadRoomInfo(roomId: Long?): LiveData<Resource<RoomVo>> {
        return object : NetworkBoundResource<RoomVo, RoomVo>() {
            override fun isLocalOnly() = true

            override fun shouldFetch(data: RoomVo?): Boolean {
                return true
            }

            override fun saveCallResult(result: RoomVo?) {
                if (result == null) {
                    return
                }
                miYinDatabase.roomDao().setRoom(result)
            }

            override fun loadFromDb(): LiveData<RoomVo> {
                return miYinDatabase.roomDao().getRoom()
            }
            override fun createCall(): Flowable<ServiceResult<RoomVo>> {
                return roomApi.requestRoomInfoFromService(roomId)
            }
        }.getAsLiveData()
    }

    /**
     * uid and ticket are read from UserInfoCache at call time. If either is null, the stream emits
     * ServiceResult.paramError() at once and no request is made. Otherwise the request runs on io
     * and its result is delivered on the main thread.
     */
    fun closeRoom(): Flowable<ServiceResult<Any>> {
        val uid: Long? = UserInfoCache.instance.currentUid
        val token: String? = UserInfoCache.instance.ticket
        return if (uid != null && token != null) {
            roomApi.roomClose(uid, token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        } else {
            Flowable.just(ServiceResult.paramError())
        }
    }

    /**
     * Drops the room saved in the database (table roomInfo); the delete runs on the io scheduler.
     */
    fun clear() {
        Schedulers.io().scheduleDirect { miYinDatabase.roomDao().clear() }
    }

    /**
     * There is no subscribeOn here because enterChatRoomEx returns at once. Its callback, not the
     * subscribing thread, emits the result.
     */
    fun enterRoom(roomId: Long?, enterType: Int): Flowable<ServiceResult<EnterChatRoomResultData>> {
        return Flowable.create(EnterRoomOnSubscribe(roomId, enterType), BackpressureStrategy.BUFFER)
    }

    /**
     * syncRequest blocks until the SDK answers, which is why the work moves to the io scheduler.
     * emitResult from RoomSource turns the response into emissions. A null roomId reaches the SDK
     * as a null id.
     */
    fun queryRoomQueue(roomId: Long?): Flowable<List<Entry<String, String>>> {
        return Flowable.create(object : FlowableOnSubscribe<List<Entry<String, String>>> {
            override fun subscribe(e: FlowableEmitter<List<Entry<String, String>>>) {
                val result = NIMClient.syncRequest(NIMChatRoomSDK.getChatRoomService().fetchQueue(roomId?.toString()))
                emitResult(result, e)
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
    }

    /**
     * Looks up all given accounts in one blocking SDK request on io. The accounts list is handed
     * over as it is.
     */
    fun fetchMembersByIds(roomId: Long?, accounts: MutableList<String>): Flowable<List<ChatRoomMember>> {
        return Flowable.create(object : FlowableOnSubscribe<List<ChatRoomMember>> {
            override fun subscribe(e: FlowableEmitter<List<ChatRoomMember>>) {
                val result = NIMClient.syncRequest(NIMChatRoomSDK.getChatRoomService().fetchRoomMembersByIds(roomId?.toString(), accounts))
                emitResult(result, e)
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
    }

    fun leaveRoom(uid: Long?, targetUid: Long?, roomId: String?): Flowable<ServiceResult<Any>> {
        return roomApi.userOutRoom(uid, targetUid, roomId).subscribeOn(Schedulers.io())
    }

    fun updateRoomInfo(ticket: String?, roomId: Long?, roomName: String?, roomAnnounce: String?, roomNotice: String?, roomCover: String?, roomType: Int?): Flowable<ServiceResult<RoomVo>> {
        return roomApi.updateRoomInfo(ticket, roomId, roomName, roomAnnounce, roomNotice, roomCover, roomType).subscribeOn(Schedulers.io())
    }

    /**
     * Arguments are passed in the order updateByAdmin declares, which puts roomId before ticket
     * and roomNotice before roomAnnounce, unlike this method's own parameter list. Keep that order
     * when editing either side.
     */
    fun updateRoomByAdmin(ticket: String?, roomId: Long?, targetUid: Long?, roomName: String?, roomAnnounce: String?, roomNotice: String?, roomCover: String?, roomType: Int?): Flowable<ServiceResult<RoomVo>> {
        return roomApi.updateByAdmin(roomId, ticket, targetUid, roomName, roomNotice, roomAnnounce, roomCover, roomType).subscribeOn(Schedulers.io())
    }

    /**
     * zip waits for both SDK fetches and pairs their single lists. Each fetch is capped at 500
     * members from offset 0. Because coverOnlineMembers sorts with cacheMembers true, every call
     * also rebuilds the member cache in roomLocalCache. An error in either fetch fails the whole
     * stream.
     */
    fun queryOnlineMembers(roomId: Long?): Flowable<List<OnlineChatMember>> {
        return Flowable.zip(queryOnlineNormal(roomId, 500), queryGuests(roomId, 500)
                , object : BiFunction<List<ChatRoomMember>, List<ChatRoomMember>, List<OnlineChatMember>> {
            override fun apply(online: List<ChatRoomMember>, guests: List<ChatRoomMember>): List<OnlineChatMember> {
                return coverOnlineMembers(online, guests)
            }

        })
    }

    /**
     * Converts both lists with OnlineChatMember.coverToOnlineChatMember and then sorts them. This
     * is the only call in this class that passes cacheMembers true.
     */
    private fun coverOnlineMembers(onlineMembers: List<ChatRoomMember>, guests: List<ChatRoomMember>): CopyOnWriteArrayList<OnlineChatMember> {
        return sortMembersByRole(OnlineChatMember.coverToOnlineChatMember(onlineMembers, guests), true)
    }

    /**
     * Splits members into groups and joins them in a fixed order: on-mic first (with the creator
     * moved to the very front), then admins, normal members, guests and robots. A member never
     * lands in more than one group, because each iteration either continues, is matched to a mic
     * slot, or falls to exactly one role branch. With cacheMembers true the method also rebuilds
     * the room member cache, so it must only be called that way with the full online list.
     */
    fun sortMembersByRole(allMemberList: List<OnlineChatMember>, cacheMembers: Boolean = false): CopyOnWriteArrayList<OnlineChatMember> {
        // The result is a CopyOnWriteArrayList, which tolerates iteration during concurrent
        // changes. The group lists are local ArrayLists that live only for this call.
        val members = CopyOnWriteArrayList<OnlineChatMember>()
        val admins = ArrayList<OnlineChatMember>()
        val normals = ArrayList<OnlineChatMember>()
        val onmics = ArrayList<OnlineChatMember>()
        val guests = ArrayList<OnlineChatMember>()
        val robots = ArrayList<OnlineChatMember>()
        // The cache is emptied before the loop, so after a caching pass roomMembers holds the
        // members added in this pass.
        if (cacheMembers) {
            roomLocalCache.clearMembers()
        }
        // The mic queue size is read once, and every member is checked against every slot, so the
        // work grows with members times slots.
        val size = roomLocalCache.micQueue.size()
        for (online in allMemberList) {
            val account = online.chatRoomMember.account
            // accounts at or above this id are treated as robots
            val isRobot = (account?.toLong() ?: -1) >= 330000000000000
            // Robots are sorted out before the flag reset and the cache updates. They never reach
            // roomMembers and keep whatever isAdmin or isOnMic they had. A null account maps to -1
            // and is never a robot. A non-numeric account makes toLong throw
            // NumberFormatException.
            if (isRobot) {
                robots.add(online)
                continue
            }
            // Flags are reset first because the same OnlineChatMember objects may be passed in
            // again; without the reset an earlier isOnMic or isAdmin value would stay set.
            online.isAdmin = false
            online.isOnMic = false
            val member = online.chatRoomMember
            val account1 = member.account
            val type = member.memberType
            // managerMember is set to the current user's own member object, and only during a
            // caching pass.
            if (roomLocalCache.isCurrentUser(account1) && cacheMembers) {
                roomLocalCache.managerMember = member
            }
            // Every non-robot member is cached before the blacklist and mute check below, so
            // members dropped from the result still appear in roomMembers.
            if (cacheMembers) {
                roomLocalCache.roomMembers.add(member)
            }

            // find records whether any mic slot holds this account. The slot loop does not break,
            // so every slot is checked.
            var find: Boolean = false
            for (i in 0 until size) {
                val queueInfo: RoomQueueInfo = roomLocalCache.micQueue.valueAt(i)
                // Empty slots, whose member is null, are skipped. Slots match by account string.
                // An on-mic admin is flagged admin and, when caching, registered through
                // addMicMember. Other on-mic members go to onmics without any cache update.
                if (queueInfo.mChatRoomMember != null) {
                    val chatRoomMember = queueInfo.mChatRoomMember
                    if (chatRoomMember?.account == account1) {
                        online.isOnMic = true
                        if (type != null) {
                            when (type) {
                                MemberType.ADMIN -> {
                                    online.isAdmin = true
                                    onmics.add(online)
                                    if (cacheMembers) {
                                        roomLocalCache.addMicMember(member)
                                    }
                                }
                                else -> {
                                    onmics.add(online)
                                }
                            }
                        } else {
                            onmics.add(online)
                        }
                        find = true
                    }
                }
            }
            // Only members found on no mic slot reach the role checks. Admins are handled before
            // the blacklist and mute test, so a muted admin is still listed. A muted or
            // blacklisted normal member, guest or creator is dropped from the result, as is a
            // member whose type matches no branch.
            if (!find) {
                if (type === MemberType.ADMIN) {
                    online.isAdmin = true
                    admins.add(online)
                    if (cacheMembers) {
                        roomLocalCache.addMicMember(member)
                    }
                } else if (member.isInBlackList || member.isMuted) {
                    continue
                } else if (type === MemberType.NORMAL) {
                    normals.add(online)
                } else if (type === MemberType.GUEST) {
                    guests.add(online)
                } else if (type === MemberType.CREATOR) {
                    if (cacheMembers) {
                        roomLocalCache.ownerMember = member
                    }
                    online.isRoomOwer = true
                    onmics.add(0, online)
                }

            }
        }


        // Groups are appended in a fixed order. The isNotEmpty checks only skip addAll calls that
        // would add nothing.
        if (onmics.isNotEmpty()) {
            members.addAll(onmics)
        }
        if (admins.isNotEmpty()) {
            members.addAll(admins)
        }
        if (normals.isNotEmpty()) {
            members.addAll(normals)
        }
        if (guests.isNotEmpty()) {
            members.addAll(guests)
        }
        if (robots.isNotEmpty()) {
            members.addAll(robots)
        }
        return members
    }

    fun queryOnlineNormal(roomId: Long?, limit: Int): Flowable<List<ChatRoomMember>> {
        return fetchRoomMembers(roomId, limit, MemberQueryType.ONLINE_NORMAL)
    }

    fun queryGuests(roomId: Long?, limit: Int): Flowable<List<ChatRoomMember>> {
        return fetchRoomMembers(roomId, limit, MemberQueryType.GUEST)
    }

    fun queryNormalMembers(roomId: Long?, limit: Int): Flowable<List<ChatRoomMember>> {
        return fetchRoomMembers(roomId, limit, MemberQueryType.NORMAL)
    }

    /**
     * Asks the SDK for one page of members of the given query type from offset 0, so at most limit
     * members come back. syncRequest blocks, hence the io scheduler. emitResult turns the response
     * into emissions.
     */
    private fun fetchRoomMembers(roomId: Long?, limit: Int, queryType: MemberQueryType): Flowable<List<ChatRoomMember>> {
        return Flowable.create(object : FlowableOnSubscribe<List<ChatRoomMember>> {
            override fun subscribe(e: FlowableEmitter<List<ChatRoomMember>>) {
                val result = NIMClient.syncRequest(NIMChatRoomSDK.getChatRoomService().fetchRoomMembers(roomId?.toString(), queryType, 0, limit))
                emitResult(result, e)
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
    }

    /**
     * A null user or roomId fails at once with ErrorThrowable code -1000 and makes no SDK call.
     * Otherwise the queue update runs on io and the outcome arrives on the main thread.
     */
    fun applyForMic(position: Int, user: User?, roomId: Long?): Flowable<Any> {
        return if (user == null || roomId == null) {
            Flowable.error(ErrorThrowable("上麦失败", -1000))
        } else {
            Flowable.create(QueueUpOnSubscribe(user, roomId, position), BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * position must be non-null whenever the SDK may answer 404, because QueuePollOnSubscribe then
     * dereferences it with !! to clear the cached slot.
     */
    fun pollQueue(position: Int?, roomId: Long?): Flowable<ServiceResult<Entry<String, String>>> {
        return Flowable.create(QueuePollOnSubscribe(roomId, position), BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Opening and closing share one server call, told apart by the second argument: 0 opens and 1
     * closes.
     */
    fun openMicrophone(mircoPosition: Int, roomId: Long?, uid: Long?, targetUid: String?): Flowable<ServiceResult<String>> {
        return roomApi.openOrCloseMicroPhone(mircoPosition, 0, roomId, targetUid, uid).subscribeOn(Schedulers.io())
    }

    fun closeMicrophone(mircoPosition: Int, roomId: Long?, uid: Long?, targetUid: String?): Flowable<ServiceResult<String>> {
        return roomApi.openOrCloseMicroPhone(mircoPosition, 1, roomId, targetUid, uid).subscribeOn(Schedulers.io())
    }

    /**
     * For locking the flag runs the other way: 1 locks and 0 unlocks. The same number means
     * opposite things in the two server calls.
     */
    fun lockMicrophone(mircoPosition: Int, roomId: Long?, uid: Long?, targetUid: String?): Flowable<ServiceResult<String>> {
        return roomApi.lockOrNoMicroPhone(mircoPosition, 1, roomId, targetUid, uid).subscribeOn(Schedulers.io())
    }

    fun unlockMicrophone(mircoPosition: Int, roomId: Long?, uid: Long?, targetUid: String?): Flowable<ServiceResult<String>> {
        return roomApi.lockOrNoMicroPhone(mircoPosition, 0, roomId, targetUid, uid).subscribeOn(Schedulers.io())
    }

    /**
     * The blacklist, manager and kick calls set no scheduler. The SDK call returns at once and its
     * callback emits a ServiceResult made of the SDK code, the exception message if there is one,
     * and the returned data.
     */
    fun setBlacklist(roomId: Long, targetUid: Long, isBlack: Boolean): Flowable<ServiceResult<ChatRoomMember>> {
        return Flowable.create(SetBlacklistOnSubscribe(isBlack, roomId, targetUid), BackpressureStrategy.BUFFER)
    }

    fun setManager(roomId: Long, targetUid: Long, setManager: Boolean): Flowable<ServiceResult<ChatRoomMember>> {
        return Flowable.create(SetManagerOnSubscribe(setManager, roomId, targetUid), BackpressureStrategy.BUFFER)
    }

    fun kickMember(roomId: Long, targetUid: Long, notifyExtension: Map<String, Any?>): Flowable<ServiceResult<Void>> {
        return Flowable.create(KickMemberOnSubscribe(roomId, targetUid, notifyExtension), BackpressureStrategy.BUFFER)
    }

    fun queryConsumeList(roomId: Long?): Flowable<ServiceResult<List<RoomConsumeVo>>> {
        return roomApi.getRoomConsumeList(roomId).subscribeOn(Schedulers.io())
    }

    /**
     * A null roomId yields paramError without touching the SDK. Otherwise the blocking fetch runs
     * on io, and emitServiceResult wraps the response into one ServiceResult.
     */
    fun fetchRoomInfo(roomId: Long?): Flowable<ServiceResult<ChatRoomInfo>> {
        if (roomId == null) {
            return Flowable.just(ServiceResult.paramError())
        }
        return Flowable.create(object : FlowableOnSubscribe<ServiceResult<ChatRoomInfo>> {
            override fun subscribe(e: FlowableEmitter<ServiceResult<ChatRoomInfo>>) {
                val result = NIMClient.syncRequest(NIMChatRoomSDK.getChatRoomService().fetchRoomInfo(roomId.toString()))
                emitServiceResult(result, e)
            }
        }, BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
    }

    /**
     * The message is built on io and then filtered. CarMessageFilter drops it unless car, uid,
     * nick and roomId are all non-null and the car's effect is non-empty. For such input the
     * stream emits nothing rather than an error. This method only builds the message; the caller
     * must send it.
     */
    fun sendCarMessage(car: CarVo?, uid: Long?, nick: String?, roomId: Long?): Flowable<ChatRoomMessage> {
        return Flowable.create(CarMessageOnSubscribe(uid, nick, car, roomId), BackpressureStrategy.BUFFER).subscribeOn(Schedulers.io())
                .filter(CarMessageFilter(car, uid, nick, roomId))
    }

    fun queryRoomTags(): Flowable<ServiceResult<List<RoomTagVo>>> {
        return roomApi.queryRoomAllTag().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Page number and size come from pageBody. uid and ticket are read from UserInfoCache at call
     * time and go out even if null.
     */
    fun queryRoomBackgrounds(pageBody: PageBody): Flowable<ServiceResult<List<RoomBgVo>>> {
        return roomApi.queryRoomBackgrounds(pageBody.page, pageBody.pageSize, UserInfoCache.instance.currentUid, UserInfoCache.instance.ticket)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A null uid or bgId yields paramError at once, without a request.
     */
    fun setRoomBackground(uid: Long?, bgId: Int?): Flowable<ServiceResult<Int>> {
        return if(uid == null || bgId == null){
            Flowable.just(ServiceResult.paramError())
        }else{
            roomApi.setRoomBg(uid, bgId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /**
     * test ignores the message and checks only the captured arguments, so it gives the same answer
     * for every item in the stream.
     */
    private class CarMessageFilter(val car: CarVo?, val uid: Long?, val nick: String?, val roomId: Long?) : Predicate<ChatRoomMessage> {
        override fun test(it: ChatRoomMessage): Boolean {
            return car != null && uid != null && nick != null && roomId != null && !TextUtils.isEmpty(car.effect)
        }

    }

    /**
     * Fills a CarMsgAttachment with the sender and car fields and wraps it as a custom chat room
     * message. A null car leaves effect, name and id null. A null roomId becomes the text "null"
     * through Kotlin's nullable toString, but CarMessageFilter drops that message anyway.
     */
    private class CarMessageOnSubscribe(val uid: Long?, val nick: String?, val car: CarVo?, val roomId: Long?) : FlowableOnSubscribe<ChatRoomMessage> {
        override fun subscribe(it: FlowableEmitter<ChatRoomMessage>) {
            val carMsgAttachment = CarMsgAttachment(BaseMsgAttachment.getFirstRoomCar(), BaseMsgAttachment.getSecondRoomCarIn())
            carMsgAttachment.uid = uid
            carMsgAttachment.nick = nick
            carMsgAttachment.effect = (car?.effect)
            carMsgAttachment.carName = car?.name
            carMsgAttachment.carId = car?.carId
            it.onNext(ChatRoomMessageBuilder.createChatRoomCustomMessage(roomId.toString(), carMsgAttachment))
        }
    }

    /**
     * enable true marks the target as room manager and false removes the mark. Both ids go to
     * MemberOption as strings.
     */
    private class SetManagerOnSubscribe(val enable: Boolean, val roomId: Long, val targetUid: Long) : FlowableOnSubscribe<ServiceResult<ChatRoomMember>> {
        override fun subscribe(emitter: FlowableEmitter<ServiceResult<ChatRoomMember>>) {
            NIMChatRoomSDK.getChatRoomService().markChatRoomManager(enable, MemberOption(roomId.toString(), targetUid.toString()))
                    .setCallback(ManagerCallback(emitter))
        }

        /**
         * RequestCallbackWrapper funnels success and failure into onResult. Failures therefore
         * reach subscribers as a ServiceResult with a non-success code, not through onError.
         */
        private class ManagerCallback(val emitter: FlowableEmitter<ServiceResult<ChatRoomMember>>) : RequestCallbackWrapper<ChatRoomMember>() {
            override fun onResult(code: Int, result: ChatRoomMember?, exception: Throwable?) {
                LogUtils.log("设置管理员结果返回code=$code,exception=$exception,result=$result")
                emitter.onNext(ServiceResult(code, exception?.message, result))
            }
        }
    }

    /**
     * notifyExt is passed to kickMember unchanged, and the callback reports the SDK code in the
     * same ServiceResult form as the other admin actions.
     */
    private class KickMemberOnSubscribe(val roomId: Long, val targetUid: Long, val notifyExt: Map<String, Any?>) : FlowableOnSubscribe<ServiceResult<Void>> {
        override fun subscribe(emitter: FlowableEmitter<ServiceResult<Void>>) {
            NIMChatRoomSDK.getChatRoomService().kickMember(roomId.toString(), targetUid.toString(), notifyExt)
                    .setCallback(KickCallback(emitter))
        }

        private class KickCallback(val emitter: FlowableEmitter<ServiceResult<Void>>) : RequestCallbackWrapper<Void>() {
            override fun onResult(code: Int, result: Void?, exception: Throwable?) {
                LogUtils.log("踢人出房间结果返回code=$code,exception=$exception,result=$result")
                emitter.onNext(ServiceResult(code, exception?.message, result))
            }
        }
    }

    /**
     * enable true adds the target to the room blacklist and false removes it. The result arrives
     * through BlacklistCallback as a ServiceResult.
     */
    private class SetBlacklistOnSubscribe(val enable: Boolean, val roomId: Long, val targetUid: Long) : FlowableOnSubscribe<ServiceResult<ChatRoomMember>> {
        override fun subscribe(emitter: FlowableEmitter<ServiceResult<ChatRoomMember>>) {
            NIMChatRoomSDK.getChatRoomService().markChatRoomBlackList(enable, MemberOption(roomId.toString(), targetUid.toString()))
                    .setCallback(BlacklistCallback(emitter))
        }

        private class BlacklistCallback(val emitter: FlowableEmitter<ServiceResult<ChatRoomMember>>) : RequestCallbackWrapper<ChatRoomMember>() {
            override fun onResult(code: Int, result: ChatRoomMember?, exception: Throwable?) {
                LogUtils.log("拉黑结果返回code=$code,exception=$exception,result=$result")
                emitter.onNext(ServiceResult(code, exception?.message, result))
            }
        }
    }

    /**
     * Blocking poll of the mic queue entry keyed by the slot position, run on the io thread that
     * pollQueue subscribes on.
     */
    private class QueuePollOnSubscribe(val roomId: Long?, val position: Int?) : FlowableOnSubscribe<ServiceResult<Entry<String, String>>> {
        override fun subscribe(e: FlowableEmitter<ServiceResult<Entry<String, String>>>) {
            val result = NIMClient.syncRequest(NIMChatRoomSDK.getChatRoomService().pollQueue(roomId?.toString(), position?.toString()))
            // on 404 clear the cached member of this mic slot
            if (result.code == 404) {
                // position!! throws NullPointerException if position is null. The cached slot, if
                // any, loses its member so the UI no longer shows anyone there.
                val queueInfo: RoomQueueInfo? = RoomInfoCache.INSTANCE.getQueueInfo(position!!)
                queueInfo?.mChatRoomMember = null
            }
            LogUtils.log("下麦结果返回code=" + result.code + ",exception=" + result.exception + ",result=" + result.data)
            // Emits exactly one ServiceResult carrying whatever code the SDK returned, then
            // completes. A 404 therefore reaches subscribers as data, not as an error.
            e.onNext(ServiceResult(result.code, result.exception?.message ?: null, result.data))
            e.onComplete()
        }
    }

    private class QueueUpOnSubscribe(val user: User, val roomId: Long, val position: Int) : FlowableOnSubscribe<Any> {
        override fun subscribe(emitter: FlowableEmitter<Any>) {
            // The user's uid, nick, avatar and gender are serialized as JSON and stored as the
            // queue value under the slot position key.
            val jsonObject = JsonObject().apply {
                addProperty("uid", user.uid)
                addProperty("nick", user.nick)
                addProperty("avatar", user.avatar)
                addProperty("gender", user.gender)
            }
            val result = NIMClient.syncRequest(NIMChatRoomSDK.getChatRoomService()
                    .updateQueueEx(roomId.toString(), position.toString(), jsonObject.toString(), true))
            LogUtils.log("上麦结果返回code=" + result.code + ",exception=" + result.exception)
            // Only code 200 counts as success and emits a bare Any marker. Any other code fails
            // the stream with an ErrorThrowable carrying the SDK code. The onComplete after
            // onError is ignored by RxJava's emitter, so subscribers see one terminal event.
            if (result.code == 200) {
                emitter.onNext(Any())
            } else {
                emitter.onError(ErrorThrowable(result.exception?.message, result.code))
            }
            emitter.onComplete()
        }
    }

    private class EnterRoomOnSubscribe(val roomId: Long?, private val enterType: Int) : FlowableOnSubscribe<ServiceResult<EnterChatRoomResultData>> {
        override fun subscribe(emitter: FlowableEmitter<ServiceResult<EnterChatRoomResultData>>) {
            // A null roomId becomes the text "null" through Kotlin's nullable toString. enterType
            // is handed to enterChatRoomEx as given.
            val enterRoomData = EnterChatRoomData(roomId.toString())
            val extendMap = HashMap<String, Any>(1)
            if (extendMap.size > 0) {
                enterRoomData.setExtension(extendMap)
            }
            NIMChatRoomSDK.getChatRoomService().enterChatRoomEx(enterRoomData, enterType).setCallback(EnterCallback(emitter))
        }

        private class EnterCallback(val emitter: FlowableEmitter<ServiceResult<EnterChatRoomResultData>>) : RequestCallbackWrapper<EnterChatRoomResultData>() {
            /**
             * Called for success and failure alike. It emits one ServiceResult with the SDK code,
             * the exception message and the enter data, then completes the stream.
             */
            override fun onResult(code: Int, result: EnterChatRoomResultData?, exception: Throwable?) {
                emitter.onNext(ServiceResult(code, exception?.message, result))
                emitter.onComplete()
            }
        }
    }
}
