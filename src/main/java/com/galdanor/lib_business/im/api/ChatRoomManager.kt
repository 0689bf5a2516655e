/*
 * Keeps one process-wide set of listeners on the NIM chat-room SDK and turns what they report into
 * RoomEvent values on the roomEvents LiveData, while keeping RoomInfoCache (room, members, mic
 * seats) and Agora audio state in step. Incoming messages are routed by type in
 * observeChatRoomMessages to handlers that, where they change state, update localSource before
 * calling a notify method, so observers read an already updated cache. Online-status changes save
 * the current user's seat into queueInfo and set pendingRejoin on disconnect, then replay that
 * seat after the next successful login. The pendingPolls counter is set from outside and lowered
 * as queue offer and poll notifications are handled, and isIdle reports when it is zero. Every
 * notify method assigns roomEvents.value, which LiveData allows only on the main thread; this is
 * why member fetches deliver their results there.
 */
package com.galdanor.lib_business.im.api

import android.annotation.SuppressLint
import android.arch.lifecycle.MutableLiveData
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import cn.velrovo.utilscore.UtilsCore
import cn.velrovo.utilscore.util.CollectionUtils
import cn.velrovo.utilscore.log.LogUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.galdanor.lib_business.agora.AgoraManager
import com.galdanor.lib_business.face.vo.FaceResultVo
import com.galdanor.lib_business.gift.vo.GiftMulResultVo
import com.galdanor.lib_business.gift.vo.GiftOneResultVo
import com.galdanor.lib_business.room.RoomApi
import com.galdanor.lib_business.room.attachment.BaseMsgAttachment
import com.galdanor.lib_business.room.attachment.CarMsgAttachment
import com.galdanor.lib_business.room.attachment.FaceAttachment
import com.galdanor.lib_business.room.attachment.GiftAttachment
import com.galdanor.lib_business.room.attachment.RoomNoticeAttachment
import com.galdanor.lib_business.room.attachment.RoomQueueMsgAttachment
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.room.source.local.RoomMessageCache
import com.galdanor.lib_business.room.vo.RoomEvent
import com.galdanor.lib_business.room.vo.RoomMicInfo
import com.galdanor.lib_business.room.vo.RoomQueueInfo
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.lib_business.user.DataProvider
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_common.net.ErrorThrowable
import com.netease.nimlib.sdk.NIMChatRoomSDK
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.NIMSDK
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.chatroom.constant.MemberType
import com.netease.nimlib.sdk.chatroom.model.ChatRoomKickOutEvent
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment
import com.netease.nimlib.sdk.chatroom.model.ChatRoomQueueChangeAttachment
import com.netease.nimlib.sdk.chatroom.model.ChatRoomStatusChangeData
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment
import com.netease.nimlib.sdk.msg.constant.ChatRoomQueueChangeType
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.NotificationType
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

/**
 * 聊天室管理,发布消息,监听消息
 */
class ChatRoomManager private constructor() {

    /**
     * Parses the roomInfo and micInfo JSON strings carried in room-info notification extensions
     * into RoomVo and RoomMicInfo.
     */
    private val gson = Gson()
    /**
     * Turns the content of a queue OFFER into a JsonElement so that onQueueOffered can check it is
     * an object before reading its fields.
     */
    private val jsonParser = JsonParser()
    /*房间本地缓存*/
    private val localSource = RoomInfoCache.INSTANCE
    //供保存上麦相关的信息
    private var queueInfo: RoomQueueInfo? = null
    /*当前用户*/
    private val userCache = UserInfoCache.instance
    /*网络请求*/
    private var roomApi: RoomApi = DataProvider.getInstance(UtilsCore.get().context).provideRoomApi()
    /*是否正在重连*/
    private var pendingRejoin: Boolean = false
    /*是否进行下麦等操作*/
    private var pendingPolls: Int = 0

    /*房间事件*/
    val roomEvents: MutableLiveData<RoomEvent> = MutableLiveData()

    /**
     * Sets the counter of outstanding queue operations. Each OFFER or POLL notification lowers it
     * by at most one, and only on some paths, so a value of 2 reaches idle after two such
     * decrements.
     */
    fun setPendingPolls(accountPosition: Int) {
        this.pendingPolls = accountPosition
    }

    /**
     * Floors at zero, so notifications beyond the count that was set leave it at 0 instead of
     * going negative.
     */
    private fun decrementPendingPolls() {
        if (this.pendingPolls > 0)
            this.pendingPolls--
    }

    /**
     * Derived from the counter alone, with no separate flag; true only when pendingPolls is
     * exactly 0.
     */
    val isIdle: Boolean
        get() = this.pendingPolls == 0

    /**
     * LiveData replays its latest value to observers that attach later, so setting null here stops
     * an old event from being delivered again; observers must therefore accept null.
     */
    fun clearRoomEvents() {
        roomEvents.value = null
    }

    /**
     * 监听房间改变
     */
    init {
        // Runs once, when the singleton is first accessed. Each observe call receives true, so all
        // four listeners are attached from then on.
        observeChatRoomMessages(true)
        observeKickOut(true)
        observeOnlineStatus(true)
        observeMessageLog(true)
    }

    private fun observeMessageLog(register: Boolean) {
        // MessageLogObserver only logs the batch; ordinary received messages get no further
        // handling in this class.
        NIMSDK.getMsgServiceObserve().observeReceiveMessage(MessageLogObserver,register)
    }

    /**
     * 观察登录状态
     */
    private fun observeOnlineStatus(register: Boolean) {
        // Disconnect statuses snapshot the current user's seat into queueInfo and set
        // pendingRejoin. A later LOGINED replays that snapshot as ROOM_CHAT_RECONNECTION and
        // reports presence again.
        NIMChatRoomSDK.getChatRoomServiceObserve()
                .observeOnlineStatus(Observer<ChatRoomStatusChangeData> { chatRoomStatusChangeData ->
                    if (chatRoomStatusChangeData == null) return@Observer
                    // Read once per callback, so every branch below compares against the same uid.
                    val currentUid = userCache.currentUid

                    when (chatRoomStatusChangeData.status) {
                        StatusCode.CONNECTING -> LogUtils.log("聊天室连接中....")
                        StatusCode.UNLOGIN -> {
                            //未登录
                            if (NIMChatRoomSDK.getChatRoomService().getEnterErrorCode(chatRoomStatusChangeData.roomId) == 13002) {
                                // The 13002 check only adds a log line; the seat save below runs
                                // whatever the enter error code is.
                                LogUtils.log("聊天室状态异常,保存麦上信息...")
                            }
                            LogUtils.log("聊天室在线状态:未登录,保存麦上信息.....")
                            if (localSource.isInQueueId(currentUid)) {
                                // If this lookup returns null, the callback exits at once and
                                // pendingRejoin is left unchanged for this event.
                                val queueInfo = localSource.findQueueInfoByUid(currentUid)
                                        ?: return@Observer
                                // Wraps the cached seat's mic info and member in a new
                                // RoomQueueInfo, with 0 and false as the remaining constructor
                                // arguments.
                                setQueueInfo(RoomQueueInfo(queueInfo.mRoomMicInfo,
                                        queueInfo.mChatRoomMember, 0, false))
                            }
                            // Set whether or not a seat was saved; LOGINED acts on the flag only
                            // when queueInfo is also non-null.
                            this.pendingRejoin = true
                        }
                        StatusCode.LOGINING -> LogUtils.log("聊天室登录中....")
                        StatusCode.LOGINED -> {
                            LogUtils.log("聊天室登录成功....")
                            // Replay happens once per disconnect, because pendingRejoin is reset
                            // below; queueInfo itself is left as it is.
                            if (this.pendingRejoin && this.queueInfo != null) {
                                notifyQueueInfo(queueInfo!!)
                                // reportUserInRoom dereferences localSource.room with !!, so this
                                // null check guards that call.
                                if (localSource.room != null) {
                                    reportUserInRoom()
                                }

                                this.pendingRejoin = false
                            }
                        }
                        else -> {
                            // wontAutoLogin is tested first and only sets the flag; the NET_BROKEN
                            // branch also snapshots the seat, in the same way as UNLOGIN.
                            val status = chatRoomStatusChangeData.status
                            if (status != null && status.wontAutoLogin()) {
                                LogUtils.log("异常退出，需要重新验证登录....")
                                this.pendingRejoin = true
                            } else if (status == StatusCode.NET_BROKEN) {
                                LogUtils.log("聊天室断开连接,保存麦上信息....")
                                this.pendingRejoin = true
                                // Here pendingRejoin is set before the lookup, so a null lookup
                                // still leaves the flag on.
                                if (localSource.isInQueueId(currentUid)) {
                                    val queueInfo = localSource.findQueueInfoByUid(currentUid)
                                            ?: return@Observer
                                    setQueueInfo(RoomQueueInfo(queueInfo.mRoomMicInfo,
                                            queueInfo.mChatRoomMember, 0, false))
                                }
                            }
                        }
                    }
                }, register)
    }

    /**
     * 监听被踢得情况
     */
    private fun observeKickOut(register: Boolean) {
        NIMChatRoomSDK.getChatRoomServiceObserve().observeKickOutEvent(Observer<ChatRoomKickOutEvent> { chatRoomKickOutEvent ->
            LogUtils.logDebug("registerKickEvent.... 回调")
            /**
             * 选中的被踢对象
             */
            var kickedUid: Int? = null
            /**
             * 执行踢的操作的对象
             */
            var kickUid: Int? = null
            // kicked_uid and kick_uid are taken only when their values are Int; any other value
            // type leaves the local variable null.
            val extension = chatRoomKickOutEvent.extension
            if (extension != null) {
                val tempKickedUid = extension["kicked_uid"]
                if (tempKickedUid is Int) {
                    kickedUid = tempKickedUid
                }
                val tempKickUid = extension["kick_uid"]
                if (tempKickUid is Int) {
                    kickUid = tempKickUid
                }
            }

            // Posts KICK_OUT_ROOM with the kicked uid as a string, or with a null account when
            // there is no extension or the value is not an Int.
            notifyKickedOut(chatRoomKickOutEvent, if (kickedUid != null) kickedUid.toString() else null)
        }, register)
    }

    /**
     * Posts ENTER_ROOM first and then, only if a room is cached, reports the user's presence to
     * the server.
     */
    fun onRoomEntered() {
        notifyRoomEntered()
        if (localSource.room != null) {
            reportUserInRoom()
            val roomVo = localSource.room!!
            if (roomVo.uid < userCache.currentUid ?: 0L) {

            } else if (roomVo.uid == userCache.currentUid ?: 0L) {

            } else {

            }
        }
    }

    /**
     * Fire-and-forget: the request runs on the io scheduler and subscribe() discards its result.
     * The caller must make sure localSource.room is non-null.
     */
    private fun reportUserInRoom() {
        roomApi.userInRoom(userCache.currentUid,
                userCache.ticket,
                localSource.room!!.uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe()
    }

    fun notifyRoomEntered() {
        roomEvents.value = RoomEvent()
                .setEvent(RoomEvent.ENTER_ROOM)
    }

    /**
     * 监听消息
     */
    private fun observeChatRoomMessages(register: Boolean) {
        // Each message in a batch is routed by msgType: notifications by attachment type, custom
        // messages by the BaseMsgAttachment first/second pair, and text messages straight to the
        // chat list. Other types are ignored.
        NIMChatRoomSDK.getChatRoomServiceObserve().observeReceiveMessage(Observer { messages: List<ChatRoomMessage>? ->
            LogUtils.logList(messages)
            // A null or empty batch returns here, which is what makes the !! on the next line
            // hold.
            if (CollectionUtils.isEmpty(messages)) {
                return@Observer
            }
            for (message in messages!!) {
                if (message.msgType === MsgTypeEnum.notification) {
                    // Assumes every notification message carries a NotificationAttachment; the
                    // branches below then cast it further to ChatRoomNotificationAttachment.
                    val attachment = message.attachment as NotificationAttachment
                    if (attachment.type === NotificationType.ChatRoomQueueChange) {//麦序更新
                        cacheQueueChange(message)
                    } else if (attachment.type === NotificationType.ChatRoomInfoUpdated) {//房间更新
                        handleExtension(message)
                    } else if (attachment.type === NotificationType.ChatRoomMemberIn) {//成员进入
                        // Only the first target is used, even when a notification lists several
                        // accounts.
                        val account = (attachment as ChatRoomNotificationAttachment).targets[0] as String
                        LogUtils.log("成员：%s进来了...", account)
                        onMemberEntered(account)
                    } else if (attachment.type === NotificationType.ChatRoomMemberExit) {//成员退出
                        val account = (attachment as ChatRoomNotificationAttachment).targets[0] as String
                        LogUtils.log("成员：%s出去了...", account)
                        onMemberExited(account)
                    } else if (attachment.type === NotificationType.ChatRoomManagerAdd) {//管理员增加
                        val strings = (attachment as ChatRoomNotificationAttachment).targets
                        onManagerAdded(strings[0] as String)
                    } else if (attachment.type === NotificationType.ChatRoomManagerRemove) {//管理员删除
                        val strings = (attachment as ChatRoomNotificationAttachment).targets
                        onManagerRemoved(strings[0] as String)
                    } else if (attachment.type === NotificationType.ChatRoomMemberBlackAdd) {//黑名单增加
                        val strings = (attachment as ChatRoomNotificationAttachment).targets
                        onMemberBlacklisted(strings[0] as String)
                    } else if (attachment.type === NotificationType.ChatRoomMyRoomRoleUpdated) {

                    }
                } else if (message.msgType === MsgTypeEnum.custom) {
                    // A custom message without an attachment ends the whole callback through
                    // return@Observer, so any later messages in the same batch are not processed.
                    if (message.attachment != null) {
                        val attachment = message.attachment as BaseMsgAttachment

                        val second = attachment.second
                        val first = attachment.first
                        LogUtils.log("自定义消息:first$first,second=$second")
                        // first selects the category and second the sub-type; each cast assumes
                        // the attachment class matches its first value.
                        if (attachment.first == BaseMsgAttachment.getRoomQueueFirstMsgType()) {//麦序类
                            val queueMsgAttachment = attachment as RoomQueueMsgAttachment
                            if (attachment.second == BaseMsgAttachment.getRoomQueueInviteMsgType()) {//上麦下麦类
                                // Acts only when the invite's uid equals the current user's uid;
                                // invites aimed at other users are ignored here.
                                if (queueMsgAttachment.uid != null && queueMsgAttachment.uid == userCache.currentUid) {
                                    notifyMicPosition(queueMsgAttachment.micPosition, queueMsgAttachment.uid.toString())
                                }
                            } else if (attachment.second == BaseMsgAttachment.getRoomQueueKickMsgType()) {//当前用户进入已被占有的麦位
                                if (queueMsgAttachment.uid != null && queueMsgAttachment.uid == userCache.currentUid) {
                                    // The position comes from the local cache of the current
                                    // user's seat, not from the message.
                                    val queuePositionById = localSource.getQueuePositionById(userCache.currentUid)
                                    notifyMicOccupied(queuePositionById)
                                }
                            }
                        } else if (attachment.first == BaseMsgAttachment.getFirstRoomGift()) {//礼物类
                            val giftAttachment = attachment as GiftAttachment
                            if (attachment.second == BaseMsgAttachment.getSecondRoomGiftOne()) {//单个礼物
                                val giftOneResultVo = giftAttachment.giftOneResultVo
                                if (giftOneResultVo != null) {
                                    val giftSvga = giftOneResultVo.giftSvga
                                    val shockSvga = giftOneResultVo.shockSvga
                                    // A magic gift posts only its shock SVGA, and only when
                                    // hasBigEffect is set. Any other gift posts its gift SVGA with
                                    // a banner when that URL is non-empty.
                                    if (giftOneResultVo.isMagic) {
                                        if (giftOneResultVo.hasBigEffect) {
                                            notifySvgaUrl(shockSvga)
                                        }
                                    } else {
                                        if (!TextUtils.isEmpty(giftSvga))
                                            notifyGiftOneWithBanner(giftSvga, true, giftOneResultVo)
                                    }
                                }
                                // Posted even when giftOneResultVo is null. Because several values
                                // are set in a row, an observer that is inactive at this moment
                                // sees only this last one.
                                notifyGiftOneResult(giftOneResultVo)
                            } else if (attachment.second == BaseMsgAttachment.getSecondRoomGiftMul()) {//多个
                                val giftMulResultVo = giftAttachment.giftMulResultVo
                                if (giftMulResultVo != null) {
                                    val giftSvga = giftMulResultVo.giftSvga
                                    val shockSvga = giftMulResultVo.shockSvga
                                    if (giftMulResultVo.isMagic) {
                                        if (giftMulResultVo.hasBigEffect) {
                                            notifySvgaUrl(shockSvga)
                                        }
                                    } else {
                                        if (!TextUtils.isEmpty(giftSvga)) {
                                            notifyGiftMulWithBanner(giftSvga, true, giftMulResultVo)
                                        }
                                    }
                                }
                                notifyGiftMulResult(giftMulResultVo)
                            }
                            // Reached for every message in the gift category, whatever its second
                            // value, so each one also appears in the chat list.
                            addMessages(message)//聊天室显示
                        } else if (attachment.first == BaseMsgAttachment.getFirstRoomCar()) {//座驾
                            val carMsgAttachment = attachment as CarMsgAttachment
                            // Only the car-entry sub-type posts an event; other car sub-types are
                            // dropped.
                            if (attachment.second == BaseMsgAttachment.getSecondRoomCarIn()) {
                                notifyCarMessage(carMsgAttachment)
                            }
                        } else if (attachment.first == BaseMsgAttachment.getFirstRoomFace()) {//表情
                            val faceAttachment = attachment as FaceAttachment
                            if (attachment.second == BaseMsgAttachment.getSecondRoomFace()) {//表情结果
                                val faceResultVo = faceAttachment.faceResultVo
                                // The face result is posted at once. The chat entry follows 1500
                                // ms later, and only when resultIndices is non-empty, so a face
                                // with no indices never reaches the chat list.
                                notifyFaceResult(faceResultVo)

                                if (faceResultVo != null && faceResultVo.resultIndices.size > 0) {
                                    // Creates a new Handler bound to the main looper for each
                                    // message; the posted Runnable keeps a reference to message
                                    // until it runs.
                                    Handler(Looper.getMainLooper()).postDelayed(Runnable { addMessages(message) }, 1500)
                                }
                            }
                        } else {
                            // Other custom messages are ignored unless they are room notices
                            // shared to the room.
                            if (first == BaseMsgAttachment.FIRST_ROOM_NOTICE) {//房间通知
                                val noticeAttachment = attachment as RoomNoticeAttachment
                                if (second == BaseMsgAttachment.SECOND_ROOM_NOTICE_SHARE) {
                                    addMessages(message)
                                }
                            }
                        }
                    } else {
                        return@Observer
                    }
                } else if (message.msgType === MsgTypeEnum.text) {//聊天

                    // Text messages are added to the chat list with no further filtering.
                    addMessages(message)
                }
            }

        }, register)
    }

    /**
     * 加入本地消息列表并通知界面
     */
    fun addMessages(msg: ChatRoomMessage) {
        // Mutates the shared cache list in place. When the list is empty, a welcome message is
        // added and posted first, so an empty list plus msg becomes [welcome, msg] and produces
        // two RECEIVE_MSG events.
        val messages = RoomMessageCache.INSTANCE.messages
        LogUtils.log("addMessages size(): " + messages.size)
        if (messages.size == 0) {
            val tipMessage = RoomMessageCache.INSTANCE.createWelcomeMessage()
            messages.add(tipMessage)
            notifyChatMessage(tipMessage)
        }
        // Trimming happens before the add and removes only one item, so the list can hold maxMessages
        // + 1 entries. For example, with maxMessages 100 and 101 cached, one is dropped and the new
        // one makes 101 again.
        if (messages.size > RoomMessageCache.INSTANCE.maxMessages) {
            // Drops the oldest entry, at index 0.
            messages.removeAt(0)
        }
        messages.add(msg)
        notifyChatMessage(msg)
    }

    /**
     * Every notify method builds a fresh RoomEvent and assigns it to roomEvents.value, so each
     * must run on the main thread.
     */
    private fun notifyFaceResult(faceResultVo: FaceResultVo?) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.RECEIVE_FACE).setFaceResultVo(faceResultVo)
    }

    private fun notifyCarMessage(carMsgAttachment: CarMsgAttachment) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.CAR_MEMBER_IN).setCarMsgAttachment(carMsgAttachment)
    }

    /**
     * Both banner variants are called only with needBanner set to true in this class.
     */
    private fun notifyGiftMulWithBanner(giftSvga: String?, needBanner: Boolean, giftMulResultVo: GiftMulResultVo) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.RECEIVE_SVGA_GIFT).setGiftMulResult(giftMulResultVo).setNeedBanner(needBanner).setSvgaUrl(giftSvga)
    }

    private fun notifyGiftOneWithBanner(giftSvga: String?, needBanner: Boolean, giftOneResultVo: GiftOneResultVo) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.RECEIVE_SVGA_GIFT).setGiftOneResult(giftOneResultVo).setNeedBanner(needBanner).setSvgaUrl(giftSvga)
    }

    /**
     * Carries only the SVGA URL, with no gift result attached, unlike the banner variants.
     */
    private fun notifySvgaUrl(shockSvga: String?) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.RECEIVE_SVGA_GIFT).setSvgaUrl(shockSvga)
    }

    private fun notifyGiftMulResult(giftMulResultVo: GiftMulResultVo?) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.RECEIVE_MULTI_GIFT).setGiftMulResult(giftMulResultVo)
    }

    private fun notifyGiftOneResult(giftOneResultVo: GiftOneResultVo?) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.RECEIVE_ONE_GIFT).setGiftOneResult(giftOneResultVo)
    }

    private fun notifyChatMessage(attachment: ChatRoomMessage) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.RECEIVE_MSG).setChatRoomMessage(attachment)
    }

    /**
     * Receives the current user's cached seat position, as looked up by the caller.
     */
    private fun notifyMicOccupied(queuePositionById: Int) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.KICK_DOWN_MIC).setMicPosition(queuePositionById)
    }

    private fun notifyMicPosition(micPosition: Int, account: String) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.INVITE_UP_MIC).setAccount(account).setMicPosition(micPosition)
    }

    private fun notifyMemberBlacklisted(account: String) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.ADD_BLACK_LIST).setAccount(account)
    }

    fun notifyKickedOut(reason: ChatRoomKickOutEvent, account: String?) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.KICK_OUT_ROOM).setReason(reason).setAccount(account)
    }

    /**
     * Carries the seat snapshot saved during the last disconnect.
     */
    private fun notifyQueueInfo(roomQueueInfo: RoomQueueInfo) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.ROOM_CHAT_RECONNECTION).setRoomQueueInfo(roomQueueInfo)
    }

    /**
     * Uses the raw codes 34 for entered and 35 for exited rather than RoomEvent constants.
     */
    private fun notifyMemberPresence(entered: Boolean, account: String, member: ChatRoomMember?) {
        roomEvents.value = RoomEvent().setAccount(account).setChatRoomMember(member).setEvent(if (entered) 34 else 35)
    }

    /**
     * Fetches the member's details on the io scheduler and handles them on the main thread. The
     * member is appended to roomMembers, so an account that enters twice is appended twice. An
     * ADMIN member also becomes ownerMember. An empty result posts nothing; errors go to
     * ManagerRemoveErrorConsumer.
     */
    @SuppressLint("CheckResult")
    private fun onMemberEntered(account: String) {
        val accounts = ArrayList<String>(1)
        accounts.add(account)
        fetchRoomMembers(accounts)
                .subscribe(Consumer<List<ChatRoomMember>> { chatRoomMembers ->
                    if (CollectionUtils.isEmpty(chatRoomMembers)) return@Consumer
                    val member = chatRoomMembers[0]
                    localSource.roomMembers.add(member)
                    if (member.memberType == MemberType.ADMIN) {
                        setOwnerMember(member)
                    }
                    notifyMemberPresence(true, account, member)
                }, ManagerRemoveErrorConsumer)
    }

    /**
     * Does nothing when no room is cached. A seated account is first taken off its seat, both
     * remotely and locally; it is then removed from roomMembers, and an exit event is posted even
     * when no cached member matched.
     */
    private fun onMemberExited(account: String) {
        if (localSource.room == null) {
            return
        }
        //在麦上则先下麦
        if (localSource.isInQueue(account)) {
            // The remote poll is only requested; the seat is cleared locally right away without
            // waiting. When the POLL notification later arrives, onQueuePolled finds the seat
            // already empty and only lowers pendingPolls.
            pollQueue(localSource.getQueuePosition(account))
            val micQueue = localSource.micQueue
            val size = micQueue.size()
            // Stops at the first seat holding the account and posts DOWN_MIC for that seat key.
            for (i in 0 until size) {
                val queueInfo = micQueue.valueAt(i)
                if (queueInfo.mChatRoomMember != null
                        && !TextUtils.isEmpty(queueInfo.mChatRoomMember!!.account)
                        && queueInfo.mChatRoomMember!!.account == account) {
                    queueInfo.mChatRoomMember = null
                    notifyMicAccountChanged(micQueue.keyAt(i).toString(), account)
                    break
                }
            }
        }
        var member: ChatRoomMember? = null
        val members = localSource.roomMembers
        val size = members.size
        var isAdmin = false
        var index = -1
        // Keeps scanning after a match, so the last matching index wins and only that one entry is
        // removed. item!! assumes the list holds no null entries.
        for (i in 0 until size) {
            val item = members[i]
            if (!TextUtils.isEmpty(item!!.account) && item.account == account) {
                if (item.memberType == MemberType.ADMIN) {
                    isAdmin = true
                }
                member = item
                index = i
            }
        }
        if (index != -1) {
            members.removeAt(index)
        }
        // The mic-member removal applies only when the removed entry was of ADMIN type.
        if (isAdmin) {
            removeLocalMember(member)
        }
        notifyMemberPresence(false, account, member)
    }

    /**
     * Returns silently when no room is cached. The seat position is sent as a string queue key,
     * and the outcome is only logged by PollQueueCallback.
     */
    private fun pollQueue(position: Int) {
        val roomVo = localSource.room
                ?: return

        NIMChatRoomSDK.getChatRoomService().pollQueue(roomVo.roomId.toString(), position.toString())
                .setCallback(PollQueueCallback(position))
    }

    private fun onMemberBlacklisted(account: String) {
        notifyMemberBlacklisted(account)
    }

    /**
     * Overwrites localSource.ownerMember; called both for entering ADMIN members and for newly
     * added managers.
     */
    private fun setOwnerMember(member: ChatRoomMember) {
        localSource.ownerMember = member
    }

    /**
     * A null member is a no-op; otherwise the member's mic entry is removed by account.
     */
    private fun removeLocalMember(member: ChatRoomMember?) {
        if (member == null) {
            return
        }
        localSource.removeMicMember(member.account)
    }

    /**
     * Errors from the fetch are printed by ManagerAddErrorConsumer; successful results go to
     * afterManagerAdded.
     */
    @SuppressLint("CheckResult")
    private fun onManagerAdded(account: String) {
        val accounts = ArrayList<String>(1)
        accounts.add(account)
        fetchRoomMembers(accounts)
                .subscribe(Consumer<List<ChatRoomMember>> { chatRoomMembers -> afterManagerAdded(chatRoomMembers, account) }, ManagerAddErrorConsumer)
    }

    /**
     * The first fetched member becomes ownerMember. The cached member is updated only if isInRoom
     * holds for its account, and the event carries the account taken from the notification.
     */
    private fun afterManagerAdded(chatRoomMembers: List<ChatRoomMember>?, account: String) {
        if (CollectionUtils.isEmpty(chatRoomMembers)) {
            return
        }
        val member = chatRoomMembers!![0]
        setOwnerMember(member)
        if (localSource.isInRoom(member.account)) {
            localSource.updateMember(member)
        }
        notifyMemberRole(true, account)
    }

    /**
     * The raw code 11 means added and 12 means removed.
     */
    private fun notifyMemberRole(added: Boolean, account: String?) {
        roomEvents.value = RoomEvent().setEvent(if (added) 11 else 12).setAccount(account)
    }

    /**
     * An empty account returns before any fetch. Otherwise the fetched member is refreshed in the
     * cache, its mic entry is removed, and code 12 is posted; ownerMember is not touched on this
     * path.
     */
    @SuppressLint("CheckResult")
    private fun onManagerRemoved(account: String) {
        if (TextUtils.isEmpty(account)) return
        val accounts = ArrayList<String>(1)
        accounts.add(account)
        fetchRoomMembers(accounts).subscribe { chatRoomMembers ->
            if (CollectionUtils.isEmpty(chatRoomMembers)) return@subscribe
            val member = chatRoomMembers!![0]
            if (localSource.isInRoom(member.account)) {
                localSource.updateMember(member)
            }
            removeLocalMember(member)
            notifyMemberRole(false, account)
        }
    }

    /**
     * 获取房间的批量成员
     */
    private fun fetchRoomMembers(accounts: List<String>): Flowable<List<ChatRoomMember>> {
        // A cold Flowable: nothing runs until it is subscribed, and the room is read at that
        // moment. The blocking syncRequest runs on the io scheduler and results arrive on the main
        // thread. A null room or empty accounts list gives ErrorThrowable; otherwise there is one
        // emission followed by completion.
        return Flowable.create(FlowableOnSubscribe { emitter: FlowableEmitter<List<ChatRoomMember>> ->
            val roomVo = localSource.room
            if (roomVo == null || CollectionUtils.isEmpty(accounts)) {
                emitter.onError(ErrorThrowable("RoomVo " + " is null or accounts is null"))
                return@FlowableOnSubscribe
            }
            //  同步获取用户数据
            val result = NIMClient.syncRequest(NIMChatRoomSDK
                    .getChatRoomService()
                    .fetchRoomMembersByIds(roomVo.roomId.toString(), accounts))

            // Only code 200 counts as success. Any other code becomes an error carrying the SDK
            // exception's message, or a fixed text, together with the code.
            if (result.code == 200) {
                emitter.onNext(result.data)
                emitter.onComplete()
            } else {
                if (result.exception != null) {
                    emitter.onError(ErrorThrowable(result.exception.message, result.code))
                } else {
                    emitter.onError(ErrorThrowable("获取批量数据失败", result.code))
                }
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The extension's "type" value is cast to Int: 2 leads to mic info, 1 to room info, and any
     * other value is ignored. A null extension is ignored as well.
     */
    private fun handleExtension(message: ChatRoomMessage) {
        val attachment = message.attachment as ChatRoomNotificationAttachment
        if (attachment.extension != null) {
            val type = attachment.extension!!["type"] as Int
            if (type == TYPE_QUEUE_INFO) {
                handleMicInfo(attachment.extension!!)
            } else if (type == TYPE_ROOM_INFO) {
                handleRoomInfo(attachment.extension!!)
            }
        }
    }

    /**
     * An empty roomInfo string returns. Otherwise the parsed RoomVo replaces the cached room as a
     * whole and ROOM_INFO_UPDATE is posted.
     */
    private fun handleRoomInfo(extension: Map<String, Any>) {
        val roomInfo = extension["roomInfo"] as String

        if (TextUtils.isEmpty(roomInfo)) return
        val roomVo = gson.fromJson(roomInfo, RoomVo::class.java)

        if (roomVo != null) {
            localSource.room = roomVo
            notifyRoomInfo(roomVo)
        }
    }

    private fun notifyRoomInfo(roomVo: RoomVo) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.ROOM_INFO_UPDATE).setRoomInfo(roomVo)
    }

    /**
     * A missing micInfo key or an empty string returns. A position with no cached seat is ignored;
     * otherwise the seat's mic info is replaced and MIC_QUEUE_STATE_CHANGE is posted.
     */
    private fun handleMicInfo(extension: Map<String, Any>) {
        val body = extension["micInfo"] as String? ?: return

        if (TextUtils.isEmpty(body)) return
        val roomMicInfo = gson.fromJson(body, RoomMicInfo::class.java)
        if (roomMicInfo != null) {
            val roomQueueInfo = localSource.micQueue.get(roomMicInfo.position)
            if (roomQueueInfo != null) {
                roomQueueInfo.mRoomMicInfo = roomMicInfo
                if (roomQueueInfo.mChatRoomMember != null) {//有用麦管的情况
                    if (localSource.isInRoom(roomQueueInfo.mChatRoomMember!!.account)) {
                        // Audience mode follows the closed flag: a closed mic (true) switches to
                        // audience mode, and an open one (false) switches it off.
                        AgoraManager.sInstance.setAudienceMode(roomQueueInfo.mRoomMicInfo.isMicClose)
                    }
                }
                notifyMicQueue(roomMicInfo.position, roomQueueInfo)
            }
        }
    }
    private fun notifyMicQueue(position: Int, roomQueueInfo: RoomQueueInfo) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.MIC_QUEUE_STATE_CHANGE).setMicPosition(position).setRoomQueueInfo(roomQueueInfo)
    }

    /**
     * 观察麦序更选执行操作
     */
    private fun cacheQueueChange(message: ChatRoomMessage) {
        // Only OFFER and POLL are handled. OFFER also passes the sender extension, which ends up
        // on the seated member.
        val attachment = message.attachment as ChatRoomQueueChangeAttachment

        val content = attachment.content
        val key = attachment.key
        // 根据不同操作
        when (attachment.chatRoomQueueChangeType) {
            ChatRoomQueueChangeType.OFFER -> {//增加
                val senderExtension = message.chatRoomMessageExtension.senderExtension
                LogUtils.logWarning("麦序问题日志：上麦更新--$key--$content")
                onQueueOffered(content, key, senderExtension)
            }
            ChatRoomQueueChangeType.POLL -> {//删除
                LogUtils.logWarning("麦序问题日志：下麦更新--$key--$content")
                onQueuePolled(key)
            }
            else -> {
            }
        }
    }

    /**
     * Synchronized on the instance, as onQueueOffered is, so the two never interleave. An empty
     * key, an unknown seat or an already empty seat only lowers pendingPolls. With pendingPolls at
     * 1, a POLL on a seat whose account fails isInRoom leaves the counter at 1.
     */
    @Synchronized
    private fun onQueuePolled(key: String?) {
        if (TextUtils.isEmpty(key)) {
            decrementPendingPolls()
            return
        }
        val roomQueueInfo = localSource.micQueue.get(Integer.parseInt(key!!))
        if (roomQueueInfo == null) {
            decrementPendingPolls()
        } else {
            if (roomQueueInfo.mChatRoomMember != null) {//有值就是下麦
                val account = roomQueueInfo.mChatRoomMember!!.account
                roomQueueInfo.mChatRoomMember = null
                //当前用户存在在房间
                if (localSource.isInRoom(account)) {
                    // Switches to audience mode with the speaker enabled before DOWN_MIC is
                    // posted.
                    AgoraManager.sInstance.setAudienceMode(true)
                    AgoraManager.sInstance.setSpeakerEnabled(true)
                    decrementPendingPolls()
                }

                notifyMicAccountChanged(key, account)
            } else {
                decrementPendingPolls()
            }
        }
    }

    /**
     * The seat key arrives as a string and is parsed back to an Int for the event.
     */
    private fun notifyMicAccountChanged(position: String, account: String) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.DOWN_MIC).setAccount(account).setMicPosition(Integer.valueOf(position))
    }

    /**
     * Each failed check (empty key, non-object JSON, unknown seat, missing account, no room)
     * lowers pendingPolls and returns. A valid offer clears the account from every seat, seats the
     * new member, updates Agora audio, and posts UP_MIC.
     */
    @Synchronized
    private fun onQueueOffered(json: String?, key: String?, senderExtension: Map<String, Any>?) {
        if (TextUtils.isEmpty(key)) {
            decrementPendingPolls()
            return
        }

        val micQueue = localSource.micQueue
        if (!TextUtils.isEmpty(json)) {
            //转换为JsonElement
            val jsonElement = jsonParser.parse(json)
            // Content that parses to something other than an object, such as an array, is dropped
            // here.
            if (!jsonElement.isJsonObject) {
                decrementPendingPolls()
                return  //不是Json对象
            }
            val jsonObject = jsonElement.asJsonObject
            if (jsonObject != null) {
                val queuePosition = Integer.parseInt(key!!)
                /*麦位置关系*/
                val roomQueueInfo = micQueue.get(queuePosition)
                if (roomQueueInfo == null) {
                    decrementPendingPolls()
                    return
                }
                /*新麦人员*/
                val chatRoomMember = parseQueueMember(jsonObject, roomQueueInfo)
                // parseQueueMember leaves account unset when "uid" is absent, so such offers are
                // dropped here; gender has already been written onto the seat by then.
                if (TextUtils.isEmpty(chatRoomMember.account)) {
                    decrementPendingPolls()
                    return
                }
                /*房间*/
                if (localSource.room == null) {
                    decrementPendingPolls()
                    return
                }
                /*先把该用户从其他麦位移除*/
                val size = micQueue.size()
                // Clears every seat holding this account, the target seat included. A move from
                // seat 1 to seat 4 therefore empties seat 1 without any DOWN_MIC event for seat 1.
                if (size > 0) {
                    for (i in 0 until size) {
                        val queueInfo = micQueue.valueAt(i)
                        if (queueInfo.mChatRoomMember != null
                                && !TextUtils.isEmpty(queueInfo.mChatRoomMember!!.account)
                                && !TextUtils.isEmpty(queueInfo.mChatRoomMember!!.account)
                                && queueInfo.mChatRoomMember!!.account == chatRoomMember.account) {
                            queueInfo.mChatRoomMember = null
                        }
                    }
                }
                /*获取位置对应的数据*/
                val seatInfo = micQueue.get(queuePosition)
                // The target seat is read again after the clearing loop, so an occupant with this
                // same account is already gone and only a different occupant triggers
                // DOWN_CROWDED_MIC.
                if (seatInfo != null && seatInfo.mChatRoomMember != null
                        && !TextUtils.isEmpty(seatInfo.mChatRoomMember!!.account)
                        && seatInfo.mChatRoomMember!!.account != chatRoomMember.account) {//有值,且有用户在用
                    notifyMicAccountChangedFrom(queuePosition, seatInfo.mChatRoomMember!!.account)
                }
                //把用户信息增加到麦位上去
                chatRoomMember.extension = senderExtension
                roomQueueInfo.mChatRoomMember = chatRoomMember

                // The account was built from an integer uid, so it parses as a Long for the Agora
                // call.
                AgoraManager.sInstance.muteRemoteAudio(java.lang.Long.valueOf(chatRoomMember.account), false)
                //如果在麦上那么取消静音
                if (!localSource.isInQueueId(userCache.currentUid)//自己不在麦上
                        && !localSource.isInRoomId(userCache.currentUid)) {//自己不再房间里面
                    AgoraManager.sInstance.setAudienceMode(true)
                }

                // Open mic with the speaker off gives audience mode and turns the speaker on; open
                // mic with the speaker on leaves audience mode; a closed mic gives audience mode.
                if (localSource.isInRoom(chatRoomMember.account)) {//自己
                    if (!roomQueueInfo.mRoomMicInfo.isMicClose) {//麦序开着
                        if (!AgoraManager.sInstance.isSpeakerEnabled()) {//关闭耳机状态
                            AgoraManager.sInstance.setAudienceMode(true)
                            AgoraManager.sInstance.setSpeakerEnabled(true)
                        } else {
                            AgoraManager.sInstance.setAudienceMode(false)
                        }

                    } else {
                        AgoraManager.sInstance.setAudienceMode(true)
                    }
                }

                // The counter drops only here on the success path, so offers for accounts that
                // fail isInRoom leave pendingPolls unchanged.
                if (localSource.isInRoom(chatRoomMember.account)) {
                    decrementPendingPolls()
                }

                notifyMicEvent(Integer.parseInt(key), chatRoomMember.account)

            } else {
                decrementPendingPolls()
                AgoraManager.sInstance.setAudienceMode(true)
            }
        } else {
            // Empty offer content lowers the counter and falls back to audience mode.
            decrementPendingPolls()
            AgoraManager.sInstance.setAudienceMode(true)
        }
    }

    private fun notifyMicEvent(position: Int, account: String) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.UP_MIC).setMicPosition(position).setAccount(account)
    }

    private fun notifyMicAccountChangedFrom(queuePosition: Int, account: String) {
        roomEvents.value = RoomEvent().setEvent(RoomEvent.DOWN_CROWDED_MIC).setMicPosition(queuePosition).setAccount(account)
    }

    /**
     * json格式转换为对象
     */
    private fun parseQueueMember(jsonObject: JsonObject, roomQueueInfo: RoomQueueInfo): ChatRoomMember {
        // Builds a new member from "uid" (read as an int, then stringified), "nick" and "avatar";
        // for example {"uid":1001} gives account "1001". "gender" is written onto the seat, not
        // the member.
        val chatRoomMember = ChatRoomMember()
        if (jsonObject.has("uid")) {
            chatRoomMember.account = jsonObject.get("uid").asInt.toString()
        }

        if (jsonObject.has("nick")) {
            chatRoomMember.nick = jsonObject.get("nick").asString
        }

        if (jsonObject.has("avatar")) {
            chatRoomMember.avatar = jsonObject.get("avatar").asString
        }

        if (jsonObject.has("gender")) {
            roomQueueInfo.gender = jsonObject.get("gender").asInt
        }
        return chatRoomMember
    }

    /**
     * Returns the seat snapshot that a LOGINED status replays.
     */
    fun getQueueInfo(): RoomQueueInfo? {
        return queueInfo
    }

    /**
     * Also called by the online-status observer; outside callers can replace or clear the snapshot
     * before it is replayed.
     */
    fun setQueueInfo(queueInfo: RoomQueueInfo?) {
        this.queueInfo = queueInfo
    }

    /**
     * 从本地房间成员中移除（如被踢出房间），处理同成员退出；member 为空时按 account 查找
     */
    fun removeMember(member: ChatRoomMember?, account: String) {
        // Uses the member's account when a member is given, otherwise the account argument; all
        // further handling is that of a member exit.
        onMemberExited(member?.account ?: account)
    }

    companion object {
        /**
         * The first access constructs the manager, which registers all of its SDK observers.
         */
        val instance: ChatRoomManager
            get() = InstanceHolder.instance

        /**
         * Matched against the "type" value in room-info notification extensions.
         */
        private const val TYPE_ROOM_INFO = 1
        private const val TYPE_QUEUE_INFO = 2
    }

    /**
     * 利用静态内部类实现单例
     */
    private object InstanceHolder {
        /**
         * A Kotlin object is initialised on first access through JVM class initialisation, so only
         * one manager is ever created.
         */
        val instance = ChatRoomManager()
    }
}
