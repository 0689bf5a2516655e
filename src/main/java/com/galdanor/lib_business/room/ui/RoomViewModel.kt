/*
 * Runs a voice chat room screen: entering, re-entering and leaving a room, keeping the cached mic
 * queue in step with the IM chat room queue, mic seat and lock operations, member moderation,
 * online member lists and chat messages. Most public methods create a fresh LiveData, start a
 * repository Flowable and return at once, so the LiveData is filled later by the subscribe
 * callbacks and each call is a one-shot request. Shared state sits in roomInfoCache (room,
 * micQueue, micMembers), userInfoCache and roomLocalStore, and many entry points first check that
 * roomInfoCache.room is set. A refreshing enterRoom fills micQueue from the IM room extension
 * before any seat work can find a position, and the micOperating flag lets only one applyForMic
 * chain run at a time.
 */
package com.galdanor.lib_business.room.ui

import android.annotation.SuppressLint
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.text.TextUtils
import android.util.SparseArray
import cn.velrovo.utilscore.util.CollectionUtils
import cn.velrovo.utilscore.log.LogUtils
import com.galdanor.lib_business.room.attachment.BaseMsgAttachment
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.lib_business.im.api.ChatRoomManager
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.lib_business.room.attachment.RoomNoticeAttachment
import com.galdanor.lib_business.room.source.RoomRepository
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.room.vo.EnterRoomStatus
import com.galdanor.lib_business.room.vo.OnlineChatMember
import com.galdanor.lib_business.room.vo.RoomBgVo
import com.galdanor.lib_business.room.vo.RoomConsumeVo
import com.galdanor.lib_business.room.vo.RoomEvent
import com.galdanor.lib_business.room.vo.RoomMicInfo
import com.galdanor.lib_business.room.vo.RoomQueueInfo
import com.galdanor.lib_business.room.vo.RoomStatus
import com.galdanor.lib_business.room.vo.RoomTagVo
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.vo.PageBody
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.lib_common.net.ErrorThrowable
import com.netease.nimlib.sdk.NIMChatRoomSDK
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder
import com.netease.nimlib.sdk.chatroom.constant.MemberType
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData
import com.netease.nimlib.sdk.util.Entry
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Only the online-number polling timer is added to disposables; every other subscription here is
 * started and not kept, so those requests run to completion and may still write their LiveData
 * after onCleared.
 */
@SuppressLint("CheckResult")
class RoomViewModel constructor(
  private val roomRepository: RoomRepository,
  private val nimRepository: NimRepository) : RoomViewModelAttachment(roomRepository, nimRepository) {

  /**
   * Used by dealServerMicInfo to turn the micQueue extension string into a position-to-JSON map,
   * and each map value into a RoomMicInfo.
   */
  private val gson = Gson()
  /**
   * Parses the per-seat member JSON (uid, nick, avatar, gender) held as values in the IM chat room
   * queue.
   */
  private val jsonParser = JsonParser()
  /**
   * Disposed in onCleared, which stops the timer started by startOnlineNumPolling.
   */
  private val disposables = CompositeDisposable()

  /**
   * enterRoom sets ENTERING first; the refresh chain or dealEnterRoomError then sets a success or
   * failure value, and the non-refresh path sets SUCCESS_TO_UPDATE_MIC_MEMBER or
   * FAIL_TO_UPDATE_MIC_MEMBER.
   */
  private val enterRoomStatus = MutableLiveData<EnterRoomStatus>()
  /**
   * This is the cache's own uidLiveData, so a value written through getCurrentRoomId is seen by
   * every other holder of that cache LiveData.
   */
  private val currentRoomId = roomInfoCache.uidLiveData
  /**
   * Written by setMemberMuteFlow: the member list on success, null on failure.
   */
  private val onlineMembers = MutableLiveData<List<OnlineChatMember>>()
  /**
   * Updated on each successful polling tick, alongside the cached room's onlineNum.
   */
  private val onlineNum = MutableLiveData<Int>()
  /**
   * True while no applyForMic chain is in flight; applyForMic sets it false on entry and every
   * early return and subscribe callback of applyForMic and pollMicQueue sets it back to true.
   */
  private var micOperating = true

  /**
   * Keeps the most recent LiveData handed out by loadRoomInfo; loadRoomById does the same in the
   * field below.
   */
  private var roomLiveData: LiveData<Resource<RoomVo>>? = null
  private var roomByIdLiveData: LiveData<Resource<RoomVo>>? = null

  override fun onCleared() {
    super.onCleared()
    disposables.dispose()
  }

  fun getEnterRoomStatus(): MutableLiveData<EnterRoomStatus> {
    return enterRoomStatus
  }

  fun getCurrentRoomId(): MutableLiveData<Long> {
    return currentRoomId
  }

  fun getRoomEvents(): MutableLiveData<RoomEvent> {
    return roomRepository.observeRoomEvents()
  }

  /**
   * Searches rooms using the current uid, ticket and a title made of the current nick plus "的房间";
   * Kotlin string concatenation turns a null user into the text null before that suffix.
   */
  fun loadRoomInfo(): LiveData<Resource<RoomVo>>? {
    roomLiveData = roomRepository.searchRooms(
      UserInfoCache.instance.currentUid, UserInfoCache.instance.ticket,
      UserInfoCache.instance.currentUser?.nick + "的房间")
    return roomLiveData
  }

  fun loadRoomById(roomId: Long?): LiveData<Resource<RoomVo>>? {
    roomByIdLiveData = roomRepository.loadRoomInfo(roomId)
    return roomByIdLiveData
  }

  /**
   * 进入聊天室
   */
  @SuppressLint("CheckResult")
  fun enterRoom(room: RoomVo?, isRefresh: Boolean) {
    // 标记进入房间中
    enterRoomStatus.value = EnterRoomStatus.ENTERING
    // Full entry chain: the server enter call (second argument 3) gives the IM room result;
    // dealServerMicInfo rebuilds the seats and reads the IM queue; dealMicMemberFromIMNet puts
    // members on those seats and returns their uids; members are then fetched and merged, and the
    // cached micQueue is emitted. An error at any step skips the rest and goes to
    // dealEnterRoomError.
    if (isRefresh) {
      // Resets ChatRoomManager's pending poll count before a fresh entry; applyForMic and
      // requestQueueOffer set it to the number of queue operations they are about to start.
      ChatRoomManager.instance.setPendingPolls(0)
      roomRepository.enterRoom(room?.roomId, 3)
        .flatMap(this::dealServerMicInfo)
        .map(this::dealMicMemberFromIMNet)
        .flatMap {
          // An empty list means no seat entry carried a uid, so no member fetch is needed and the
          // cached queue is passed on as it is.
          if (it.isEmpty()) {
            return@flatMap Flowable.just(roomInfoCache.micQueue)
          }
          // Looks members up by the cached room's id, which dealServerMicInfo has just used, not
          // the room argument.
          return@flatMap roomRepository.fetchMembersByIds(roomInfoCache.room?.roomId, it)
            .flatMap { chatRoomMembers ->
              for (member in chatRoomMembers) {
                // Each fetched member is merged into the cache before the queue is emitted, so
                // subscribers see seats with the fuller member data.
                roomInfoCache.updateMemberExtension(member)
              }
              return@flatMap Flowable.just(roomInfoCache.micQueue)
            }
        }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(Consumer<SparseArray<RoomQueueInfo>> {

          // The voice channel is joined (joining reports the entry to the server) and the welcome
          // notice is added to the messages only after the mic data has been loaded, so a failure
          // anywhere earlier goes to dealEnterRoomError without marking the room as entered.
          roomRepository.joinAgoraChannel(room?.roomId, userInfoCache.currentUid)

          roomLocalStore.addMessage(null)

          // 成功
          getEnterRoomStatus().value = EnterRoomStatus.SUCCESS
        }, Consumer<Throwable>(this::dealEnterRoomError))
    } else {

      // The non-refresh path only re-reads the seat occupants of a room entered earlier; with no
      // cached room it reports FAIL_TO_UPDATE_MIC_MEMBER so the caller can fall back or retry.
      if (roomInfoCache.room == null) {
        enterRoomStatus.value = EnterRoomStatus.FAIL_TO_UPDATE_MIC_MEMBER
        return
      }

      // initAllMicMemberInfo wipes and refills the members on the already known seats, so a seat
      // taken or left while away shows correctly.
      roomRepository.queryRoomQueue(roomInfoCache.room?.roomId)
        .map { initAllMicMemberInfo(it) }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          Consumer {
            // Signalled only after the queue has been reloaded, so listeners act on current seat
            // data.
            ChatRoomManager.instance.notifyRoomEntered()

            getEnterRoomStatus().value = EnterRoomStatus.SUCCESS_TO_UPDATE_MIC_MEMBER

            // 查看队列中是否有缓存麦位数据，有则进行增加
            val queueInfo = ChatRoomManager.instance.getQueueInfo()
            // A seat held in ChatRoomManager is applied for again only when the cached seat at
            // that position is empty or still shows the same account. Example: held account "1001"
            // at position 2; the cache shows "1001" there, so it is cleared and applyForMic(2,
            // 1001) runs; the cache shows "1002", so nothing happens.
            if (queueInfo?.mChatRoomMember != null) {
              val cacheQueueInfo = roomInfoCache.getQueueInfo(queueInfo.mRoomMicInfo.position)
              val account = queueInfo.mChatRoomMember?.account

              if (cacheQueueInfo != null) {
                if (cacheQueueInfo.mChatRoomMember != null) {
                  if (account == cacheQueueInfo.mChatRoomMember?.account) {
                    // The cached occupant is removed before applying so the seat reads empty
                    // locally while the request runs; the LiveData that applyForMic returns is not
                    // observed here.
                    cacheQueueInfo.mChatRoomMember = null
                    applyForMic(queueInfo.mRoomMicInfo.position, account?.toLong())
                  }
                } else {
                  cacheQueueInfo.mChatRoomMember = null
                  applyForMic(queueInfo.mRoomMicInfo.position, account?.toLong())
                }
              }
            }
            // The held seat is dropped after every successful reload, whether or not it was
            // applied for again.
            ChatRoomManager.instance.setQueueInfo(null)
            LogUtils.logDebug("再次进来获取麦上所有成员信息成功:${it?.size}")

          }, Consumer {
          // 获取失败了
          it?.printStackTrace()
          // 需要重新获取一次所有麦上成员信息
          getEnterRoomStatus().value = EnterRoomStatus.FAIL_TO_UPDATE_MIC_MEMBER
        })
    }
  }

  /**
   * Maps an entry failure to a status. Example: code 13003 gives BLACK_ENTER then FAIL; 404 or
   * 13002 gives CHAT_ROOM_NO_EXIT and then, falling out of the when, FAIL as well; 414 and 500 do
   * nothing in the when and end as FAIL; a throwable that is not an ErrorThrowable also gives
   * FAIL.
   */
  private fun dealEnterRoomError(e: Throwable) {
    e.printStackTrace()
    if (e is ErrorThrowable) {
      LogUtils.logDebug("获取聊天室信息错误,code=" + e.code)
      when (e.code) {
        414, 500 -> {
        }
        403 -> {
          enterRoomStatus.value = EnterRoomStatus.FAIL
          return
        }
        404, 13002 -> enterRoomStatus.value = EnterRoomStatus.CHAT_ROOM_NO_EXIT
        13003 -> {
          enterRoomStatus.value = EnterRoomStatus.BLACK_ENTER
          enterRoomStatus.value = EnterRoomStatus.FAIL
          return
        }
        else -> {
          enterRoomStatus.value = EnterRoomStatus.FAIL
          return
        }
      }
    }
    enterRoomStatus.value = EnterRoomStatus.FAIL
  }

  /**
   * 进入聊天室成功后，处理缓存的麦位及麦上成员信息
   */
  private fun dealMicMemberFromIMNet(result: List<Entry<String, String>>): MutableList<String> {
    val historyAccounts = ArrayList<String>()
    if (result.isNotEmpty()) {
      for (entry in result) {
        val queueInfo = roomInfoCache.micQueue[entry.key?.toInt()!!]
        if (queueInfo != null) {
          val valueJsonObj = jsonParser.parse(entry.value).asJsonObject
          if (valueJsonObj != null) {
            // 麦上成员信息
            val chatRoomMember = ChatRoomMember()

            if (valueJsonObj.has("uid")) {
              val value = valueJsonObj.get("uid").asInt
              historyAccounts.add(value.toString())
              chatRoomMember.account = value.toString()
            }

            if (valueJsonObj.has("nick")) {
              val value = valueJsonObj.get("nick").asString
              chatRoomMember.nick = value
            }

            if (valueJsonObj.has("avatar")) {
              val value = valueJsonObj.get("avatar").asString
              chatRoomMember.avatar = value
            }

            if (valueJsonObj.has("gender")) {
              val value = valueJsonObj.get("gender").asInt
              // Gender is stored on the queue entry itself, not on the ChatRoomMember.
              queueInfo.gender = value
            }

            queueInfo.mChatRoomMember = chatRoomMember
          }
          // Writes the same updated entry back under its numeric position.
          roomInfoCache.micQueue.put(Integer.valueOf(entry.key), queueInfo)
        }
      }
    }
    return historyAccounts
  }


  /**
   * 进入房间时，从服务端获取房间内所有麦位成员
   */
  private fun dealServerMicInfo(result: ServiceResult<EnterChatRoomResultData>): Flowable<List<Entry<String, String>>> {
    val room = roomInfoCache.room
    if (result.isSuccess) {
      val roomInfo = result.data?.roomInfo
      roomInfoCache.room?.onlineNum = roomInfo?.onlineUserCount!!
      val extension = roomInfo!!.extension

      if (extension != null) {
        val micQueue = extension["micQueue"]
        if (micQueue != null) {
          val micMapStr = gson.fromJson<Map<String, String>>(micQueue as String,
            object : TypeToken<Map<String, String>>() {}.type)
          for ((key, value) in micMapStr) {
            // Entries keyed -1 are not stored as seats.
            if (key.toInt() == -1) {
              continue
            }
            roomInfoCache.micQueue.put(key.toInt(),
              RoomQueueInfo(gson.fromJson(value, RoomMicInfo::class.java)))
          }
        }
        // Uses the room read at the start of the method, the same cached room whose seats were
        // just rebuilt.
        return roomRepository.queryRoomQueue(room?.roomId)
      }
      return Flowable.error<List<Entry<String, String>>>(ErrorThrowable("从云信获取房间初始化信息为空", -1000))
    }

    return Flowable.error<List<Entry<String, String>>>(ErrorThrowable(result.message, result.code!!))
  }

  /**
   * 从麦位移除指定成员，并更新到服务端
   */
  fun removeMemberFromMic(queueInfo: RoomQueueInfo?): LiveData<Boolean> {
    val result = MutableLiveData<Boolean>()

    if (roomInfoCache.room == null) {
      result.value = false
      return result
    }

    // 先获取麦位数据，拿到数据后再清空麦位
    roomRepository.queryRoomQueue(roomInfoCache.room?.roomId)
      .map { initAllMicMemberInfo(it) }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer {
        result.value = true
        if (queueInfo?.mChatRoomMember != null) {
          val cacheQueueInfo = roomInfoCache.getQueueInfo(queueInfo.mRoomMicInfo.position)
          val account = queueInfo.mChatRoomMember?.account

          if (cacheQueueInfo != null) {
            if (cacheQueueInfo.mChatRoomMember != null) {
              if (account == cacheQueueInfo.mChatRoomMember?.account) {
                cacheQueueInfo.mChatRoomMember = null
                applyForMic(queueInfo.mRoomMicInfo.position, account?.toLong())
              }
            } else {
              cacheQueueInfo.mChatRoomMember = null
              applyForMic(queueInfo.mRoomMicInfo.position, account?.toLong())
            }
          }
        }

        ChatRoomManager.instance.setQueueInfo(null)
        LogUtils.logDebug("断网重连再次获取麦上所有成员信息成功:${it?.size}")

      }, Consumer {
        result.value = false
      })

    return result
  }

  /**
   * 处理缓存的麦位及麦上成员信息
   */
  private fun initAllMicMemberInfo(result: List<Entry<String, String>>): List<Entry<String, String>> {
    if (result.isNotEmpty()) {
      // 先全部清空数据
      for (index in 0 until roomInfoCache.micQueue.size()) {
        // SparseArray is walked by index from 0 to size-1; valueAt gives the entry at each index
        // regardless of its position key.
        roomInfoCache.micQueue.valueAt(index).mChatRoomMember = null
      }
      for (entry in result) {
        val queueInfo = roomInfoCache.micQueue[entry.key?.toInt()!!]
        if (queueInfo != null) {
          val valueJsonObj = jsonParser.parse(entry.value).asJsonObject
          if (valueJsonObj != null) {
            // 麦上成员信息
            val chatRoomMember = ChatRoomMember()

            if (valueJsonObj.has("uid")) {
              val value = valueJsonObj.get("uid").asInt
              chatRoomMember.account = value.toString()
            }

            if (valueJsonObj.has("nick")) {
              val value = valueJsonObj.get("nick").asString
              chatRoomMember.nick = value
            }

            if (valueJsonObj.has("avatar")) {
              val value = valueJsonObj.get("avatar").asString
              chatRoomMember.avatar = value
            }

            if (valueJsonObj.has("gender")) {
              val value = valueJsonObj.get("gender").asInt
              queueInfo.gender = value
            }

            queueInfo.mChatRoomMember = chatRoomMember
          }
          // Unlike the refresh path, the member is stored with the string key through
          // setQueueMember.
          roomInfoCache.setQueueMember(entry.key, queueInfo)
        }
      }
    } else {
      roomInfoCache.clearQueueMembers()
    }
    return result
  }

  /**
   * 获取当前房间状态，已在其他房间时先退出该房间
   */
  fun getRoomStatus(uid: Long): LiveData<RoomStatus> {
    val roomLiveData = MutableLiveData<RoomStatus>()
    if (roomInfoCache.room != null) {
      if (roomInfoCache.room?.uid == uid) {
        roomLiveData.value = RoomStatus.IN_SAVE_ROOM
      } else {
        roomLiveData.value = RoomStatus.IN_ROOM

        exitRoom(roomLiveData)
      }
    } else {
      roomLiveData.value = RoomStatus.NO_IN_ROOM
    }
    return roomLiveData
  }

  /**
   * 退出房间
   */
  fun exitRoom(roomLiveData: MutableLiveData<RoomStatus>?): MutableLiveData<Boolean> {
    val result = MutableLiveData<Boolean>()

    if (roomInfoCache.room == null) {
      result.value = false
      return result
    }

    // The IM chat room is exited and the local repository and events are cleared before the server
    // leave call, so local state is torn down even if that call fails. The Agora channel is left and
    // the cached room cleared only on success, and on failure result is never set.
    NIMChatRoomSDK.getChatRoomService().exitChatRoom(roomInfoCache.room?.roomId?.toString())
    // Runs right after the IM exit and before the server request, so the local messages and queued
    // room events are gone at once.
    roomRepository.clear()
    ChatRoomManager.instance.clearRoomEvents()
    roomRepository.leaveRoom(userInfoCache.currentUid, roomInfoCache.room?.uid, userInfoCache.ticket)
      .doOnNext { roomRepository.leaveAgoraChannel() }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer {
        // Logged before clearRoom, so the room id is still readable.
        LogUtils.log("用户${userInfoCache.currentUid}退出了房间${roomInfoCache.room?.roomId}...result=$it")

        roomInfoCache.clearRoom()
        roomLiveData?.value = RoomStatus.EXIT_ROOM
        result.value = true
        // Room-event observers get a RoomEvent with code 20 after the cache is cleared, so they
        // find no room when they handle it.
        roomRepository.observeRoomEvents().value = RoomEvent().setEvent(20)
      }, Consumer {
        it.printStackTrace()
      })

    return result
  }

  /**
   * 退出房间，离开房间后再执行 leaveAgoraChannel
   */
  fun exitRoomFlow(roomLiveData: MutableLiveData<RoomStatus>?): MutableLiveData<Boolean> {
    val result = MutableLiveData<Boolean>()

    if (roomInfoCache.room == null) {
      result.value = false
      return result
    }

    // closeRoom uses this method after the server confirms the close.
    NIMChatRoomSDK.getChatRoomService().exitChatRoom(roomInfoCache.room?.roomId?.toString())
    roomRepository.clear()
    ChatRoomManager.instance.clearRoomEvents()

    // Same teardown as exitRoom: the success steps wait until the Agora channel has also been left
    // after the server leave call.
    roomRepository.leaveRoom(userInfoCache.currentUid, roomInfoCache.room?.uid, userInfoCache.ticket)
      .doOnNext { roomRepository.leaveAgoraChannel() }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer {
        LogUtils.log("用户${userInfoCache.currentUid}退出了房间${roomInfoCache.room?.roomId}...result=$it")

        roomInfoCache.clearRoom()
        roomLiveData?.value = RoomStatus.EXIT_ROOM
        result.value = true
        roomRepository.observeRoomEvents().value = RoomEvent().setEvent(20)
      }, Consumer {
        it.printStackTrace()
      })

    return result
  }

  /**
   * 房主关闭房间，关闭成功后退出房间（同 exitRoomFlow，也离开声网频道）
   */
  fun closeRoom(roomLiveData: MutableLiveData<RoomStatus>?): MutableLiveData<Boolean> {
    val result = MutableLiveData<Boolean>()

    if (roomInfoCache.room == null) {
      result.value = false
      return result
    }

    // The room is left only when the server has closed it; on failure the user stays in the room.
    roomRepository.closeRoom().subscribe(Consumer {
      LogUtils.log("用户${userInfoCache.currentUid}关闭了房间${roomInfoCache.room?.roomId}...result=$it")
      if (it.isSuccess) {
        exitRoomFlow(roomLiveData)
      }
      result.value = it.isSuccess
    }, Consumer {
      it.printStackTrace()
      result.value = false
    })

    return result
  }

  /**
   * 在线成员列表
   */
  fun getOnlineMembers(): MutableLiveData<List<OnlineChatMember>> {
    return onlineMembers
  }

  @Synchronized fun setMemberMuteFlow(roomId: Long?) {
    roomRepository.queryOnlineMembers(roomId)
      .flatMap { list ->
        val uids = list.filter { !TextUtils.isEmpty(it.chatRoomMember.account) }
          .map { it.chatRoomMember.account }
        // 从IM获取用户信息
        return@flatMap loadUserInfo(uids, list)
      }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer {
        getOnlineMembers().value = it
      }, Consumer {
        it?.printStackTrace()
        getOnlineMembers().value = null
      })
  }

  /**
   * 从IM获取用户信息
   */
  private fun loadUserInfo(
    uids: List<String>,
    members: List<OnlineChatMember>): Flowable<List<OnlineChatMember>> {
    // fetchUserInfos' own result is dropped and the given member list is emitted for each value it
    // emits, so if it emits nothing the list never reaches the subscriber.
    return nimRepository.fetchUserInfos(uids.toMutableList()).flatMap { Flowable.just(members) }
  }

  /**
   * 获取房间成员列表
   */
  fun getMicMembers(type: Int): MutableLiveData<Resource<List<ChatRoomMember>>> {
    // With no cached room the LiveData is returned without any value. Otherwise it goes LOADING
    // then SUCCESS with the AdminFilter output, which also replaces roomInfoCache.micMembers, or
    // an error Resource.
    val cacheMembers = MutableLiveData<Resource<List<ChatRoomMember>>>()
    if (roomInfoCache.room == null) {
      return cacheMembers
    }
    cacheMembers.value = Resource<List<ChatRoomMember>>(Status.LOADING)
    roomRepository.queryNormalMembers(roomInfoCache.room?.roomId, type)
      .map(AdminFilter)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer {
        roomInfoCache.micMembers = it!!
        cacheMembers.value = Resource<List<ChatRoomMember>>(Status.SUCCESS, it)
      }, Consumer {
        cacheMembers.value = Resource.error(ErrorThrowable(it), null)
      })

    return cacheMembers
  }

  /**
   * Same flow as getMicMembers, but the list goes through BlackListFilter before it replaces
   * roomInfoCache.micMembers.
   */
  fun reloadMicMembers(type: Int): MutableLiveData<Resource<List<ChatRoomMember>>> {
    val cacheMembers = MutableLiveData<Resource<List<ChatRoomMember>>>()
    if (roomInfoCache.room == null) {
      return cacheMembers
    }
    cacheMembers.value = Resource<List<ChatRoomMember>>(Status.LOADING)
    roomRepository.queryNormalMembers(roomInfoCache.room?.roomId, type)
      .map(BlackListFilter)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer {
        roomInfoCache.micMembers = it!!
        cacheMembers.value = Resource<List<ChatRoomMember>>(Status.SUCCESS, it)
      }, Consumer {
        cacheMembers.value = Resource.error(ErrorThrowable(it), null)
      })

    return cacheMembers
  }

  /**
   * 房主或房管修改房间信息
   */
  fun updateRoomInfo(title: String?, roomPwd: String?,
    roomDesc: String? = null, backPic: String? = null,
    tagId: Int? = null): MutableLiveData<ServiceResult<RoomVo>> {
    val updateResult = MutableLiveData<ServiceResult<RoomVo>>()
    // If no title is given, the room falls back to the current user's nick followed by "的房间".
    val roomTitle = if (TextUtils.isEmpty(title)) {
      userInfoCache.currentUser?.nick + "的房间"
    } else title
    // An empty roomPwd is passed as null when the cached room has no roomPwd; otherwise it is
    // passed through unchanged.
    val password = if (roomPwd == "") {
      // The cached room is read from RoomInfoCache.INSTANCE directly.
      val room = RoomInfoCache.INSTANCE.room
      if (TextUtils.isEmpty(room?.roomPwd)) null else roomPwd
    } else roomPwd

    var updateStream: Flowable<ServiceResult<RoomVo>>? = null
    // The owner changes the room through room/setting/byowner (uid = the owner), a manager through
    // room/setting/byadmin (adminUid = the manager, uid = the room owner). Anyone else gets a -1000
    // result without a request. In both calls an empty roomDesc or backPic, or a tagId of 0, is
    // sent as null.
    if (roomInfoCache.isRoomOwnerId(userInfoCache.currentUid)) {
      updateStream = roomRepository.updateRoomInfo(roomTitle, userInfoCache.currentUid, userInfoCache.ticket,
        password, if (roomDesc == "") null else roomDesc, if (backPic == "") null else backPic,
        if (tagId == 0) null else tagId)

    } else if (roomInfoCache.isRoomManagerId(userInfoCache.currentUid)) {
      updateStream = roomRepository.updateRoomByAdmin(roomTitle, userInfoCache.currentUid,
        roomInfoCache.room?.uid, userInfoCache.ticket, password, if (roomDesc == "") null else roomDesc,
        if (backPic == "") null else backPic, if (tagId == 0) null else tagId)
    }

    if (updateStream != null) {
      // The server result is published whether or not it reports success; a thrown error becomes a
      // -1000 result carrying the throwable's message.
      updateStream.observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
        updateResult.value = it
      }, Consumer {
        updateResult.value = ServiceResult<RoomVo>(-1000, it.message)
      })
    } else {
      updateResult.value = ServiceResult<RoomVo>(-1000, "更新失败")
    }
    return updateResult
  }

  /**
   * 申请麦
   */
  fun applyForMic(position: Int, uid: Long?): LiveData<Boolean> {
    val result = MutableLiveData<Boolean>()
    if (!micOperating) {
      result.value = null
      return result
    }
    micOperating = false

    if (roomInfoCache.room == null) {
      micOperating = true
      result.value = false
      return result
    }

    val queueInfo = roomInfoCache.micQueue[position]
    if (queueInfo == null) {
      micOperating = true
      result.value = false
      return result
    }

    // 麦位锁定时
    if (queueInfo.mRoomMicInfo.isMicLock) {
      micOperating = true
      result.value = false
      return result
    }

    if (roomInfoCache.isInQueueId(uid)) {
      LogUtils.log("麦序问题日志在麦上？在。。。" + Thread.currentThread().name + "---" + micOperating + "----" + position + "---" + micOperating.hashCode())
      // 已在麦序中：先移出原麦位，再上新麦位
      ChatRoomManager.instance.setPendingPolls(2)
      // The pending poll count matches the two queue operations this branch starts: the poll of
      // the old seat and the apply for the new one.
      pollMicQueue(position, roomInfoCache.getQueuePositionById(uid), uid, result)
    } else {
      LogUtils.log("麦序问题日志在麦上？不在。。。" + Thread.currentThread().name + "---" + micOperating + "----" + position + "---" + micOperating.hashCode())
      // One queue operation here, the apply itself.
      ChatRoomManager.instance.setPendingPolls(1)
      roomRepository.applyForMic(position, userInfoCache.getUser(uid),
        roomInfoCache.room?.roomId).subscribe(Consumer {
        result.value = true
        micOperating = true
      }, Consumer {
        it?.printStackTrace()
        micOperating = true
        result.value = false
      })

    }
    return result
  }

  /**
   * The apply runs only after the old seat is polled successfully; a failed poll becomes an
   * ErrorThrowable with the server's message and code, so the new seat is not taken. Both outcomes
   * reset micOperating and set the shared result.
   */
  private fun pollMicQueue(position: Int, queuePositionById: Int, uid: Long?,
    result: MutableLiveData<Boolean>) {
    roomRepository.pollQueue(queuePositionById, roomInfoCache.room?.roomId).flatMap {
      if (it.isSuccess) {
        roomRepository.applyForMic(position, userInfoCache.getUser(uid),
          roomInfoCache.room?.roomId)
      } else {
        Flowable.error<Any>(ErrorThrowable(it.message, it.code!!))
      }
    }.subscribe(
      Consumer {
        result.value = true
        micOperating = true
      }, Consumer {
      micOperating = true
      it?.printStackTrace()
      result.value = false
    })
  }

  /**
   * 将指定麦位从麦序中移除
   */
  fun requestQueueOffer(position: Int): LiveData<Boolean> {
    val result = MutableLiveData<Boolean>()

    if (roomInfoCache.room == null) {
      result.value = false
      return result
    }
    ChatRoomManager.instance.setPendingPolls(1)
    roomRepository.pollQueue(position, roomInfoCache.room?.roomId).subscribe(
      Consumer {
        result.value = true
      }, Consumer {
      result.value = false
    })
    return result
  }

  /**
   * isMic true closes the microphone of that seat and false opens it; no cached-room check is
   * made, so a null owner uid is passed when no room is cached.
   */
  fun setMicMute(position: Int, isMic: Boolean): MutableLiveData<Boolean> {
    return if (isMic) {
      muteMic(position)
    } else {
      unmuteMic(position)
    }
  }

  /**
   * 麦上静麦
   */
  fun muteMic(position: Int): MutableLiveData<Boolean> {
    val result = MutableLiveData<Boolean>()
    roomRepository.closeMicrophone(position, roomInfoCache.room?.uid, userInfoCache.currentUid,
      userInfoCache.ticket)
      .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
      result.value = true
    }, Consumer {
      result.value = false
    })
    return result
  }

  /**
   * 麦上取消静麦
   */
  fun unmuteMic(position: Int): MutableLiveData<Boolean> {
    val result = MutableLiveData<Boolean>()
    roomRepository.openMicrophone(position, roomInfoCache.room?.uid, userInfoCache.currentUid,
      userInfoCache.ticket)
      .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
      result.value = true
    }, Consumer {
      result.value = false
    })
    return result
  }

  /**
   * The LiveData gets the position on success and -1 on failure; the owner-or-manager check in
   * lockMic and unlockMic is made locally before any request.
   */
  fun setMicLock(position: Int, micLock: Boolean): MutableLiveData<Int> {
    return if (micLock) {
      lockMic(position)
    } else {
      unlockMic(position)
    }
  }

  /**
   * 解锁麦
   */
  private fun unlockMic(position: Int): MutableLiveData<Int> {
    val result = MutableLiveData<Int>()
    if (roomInfoCache.isRoomOwnerId(userInfoCache.currentUid) || roomInfoCache.isRoomManagerId(
        userInfoCache.currentUid)) {
      roomRepository.unlockMicrophone(position, roomInfoCache.room?.uid, userInfoCache.currentUid,
        userInfoCache.ticket).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
        result.value = position
      }, Consumer {
        result.value = -1
      })
    } else {
      result.value = -1
    }
    return result
  }

  /**
   * 锁麦
   */
  private fun lockMic(position: Int): MutableLiveData<Int> {
    val result = MutableLiveData<Int>()
    if (roomInfoCache.isRoomOwnerId(userInfoCache.currentUid) || roomInfoCache.isRoomManagerId(
        userInfoCache.currentUid)) {
      roomRepository.lockMicrophone(position, roomInfoCache.room?.uid, userInfoCache.currentUid,
        userInfoCache.ticket).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
        result.value = position
      }, Consumer {
        result.value = -1
      })
    } else {
      result.value = -1
    }
    return result
  }

  /**
   * 禁言/解禁
   */
  fun setMemberMute(
    account: Long?,
    mute: Boolean): MutableLiveData<Resource<ChatRoomMember>> {
    val cacheMembers = MutableLiveData<Resource<ChatRoomMember>>()
    if (roomInfoCache.room == null && roomInfoCache.room?.roomId == null)
      return cacheMembers

    if (account != null)
      cacheMembers.value = Resource.loading(null)

    account?.run {
      roomRepository.setBlacklist(roomInfoCache.room?.roomId!!, account,
        mute).observeOn(AndroidSchedulers.mainThread()).subscribe({
        cacheMembers.value = if (it.isSuccess) Resource.success(it.data) else Resource.error(ErrorThrowable(it.message, it.code!!), null)
      }, { it -> cacheMembers.value = Resource.error(ErrorThrowable(it), null) })
    }
    return cacheMembers
  }

  /**
   * 禁言/解禁
   */
  fun setMemberGag(
    account: Long?,
    mute: Boolean): MutableLiveData<Resource<ChatRoomMember>> {
    val cacheMembers = MutableLiveData<Resource<ChatRoomMember>>()
    if (roomInfoCache.room == null && roomInfoCache.room?.roomId == null)
      return cacheMembers

    if (account != null)
      cacheMembers.value = Resource.loading(null)

    account?.run {
      roomRepository.setManager(roomInfoCache.room?.roomId!!, account,
        mute).observeOn(AndroidSchedulers.mainThread()).subscribe({
        cacheMembers.value = if (it.isSuccess) Resource.success(it.data) else Resource.error(ErrorThrowable(it.message, it.code!!), null)
      }, { it -> cacheMembers.value = Resource.error(ErrorThrowable(it), null) })
    }
    return cacheMembers
  }

  /**
   * 踢出聊天室
   */
  fun kickMember(account: Long?): MutableLiveData<Resource<Void>> {
    val result = MutableLiveData<Resource<Void>>()
    if (account == null)
      return result

    result.value = Resource.loading(null)

    val options = HashMap<String, Any?>()
    // 原因,踢出房间，禁止进入房间
    options["kick_reason"] = "kick"
    options["kicked_uid"] = account
    options["kick_uid"] = userInfoCache.currentUid

    if (roomInfoCache.isInQueueId(account)) {
      val queuePositionById = roomInfoCache.getQueuePositionById(account)
      options["mic_position"] = queuePositionById
      requestQueueOffer(queuePositionById)
    }

    roomRepository.kickMember(roomInfoCache.room?.roomId!!, account, options)
      .observeOn(AndroidSchedulers.mainThread()).subscribe(KickOutResultConsumer(result as MutableLiveData<Any>, account), Consumer {
        result.value = Resource.error(ErrorThrowable(it), null)
      })

    return result
  }

  /**
   * 获取本房间消费列表
   */
  fun getConsumeList(): MutableLiveData<Resource<List<RoomConsumeVo>>> {
    val result = MutableLiveData<Resource<List<RoomConsumeVo>>>()
    if (roomInfoCache.room == null || roomInfoCache.room?.uid == null) {
      return result
    }
    result.value = Resource.loading(null)
    roomRepository.queryConsumeList(roomInfoCache.room?.uid)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer {
        result.value = Resource.success(it.data)
      }, Consumer {
        result.value = Resource.error(ErrorThrowable(it), null)
      })

    return result
  }

  /**
   * 设置管理员或取消管理员
   */
  fun setMemberType(account: String, isRemove: Boolean,
    onlineChatMembers: MutableList<OnlineChatMember>?)
    : LiveData<List<OnlineChatMember>> {
    val onlineUserMembers = MutableLiveData<List<OnlineChatMember>>()

    if (CollectionUtils.isEmpty(onlineChatMembers)) {
      return onlineUserMembers
    }

    Flowable.create<List<OnlineChatMember>>(FlowableOnSubscribe<List<OnlineChatMember>> {
      val size = onlineChatMembers?.size!!
      var index = 0
      while (index < size) {
        val onlineChatMember = onlineChatMembers[index]
        if (onlineChatMember.chatRoomMember.account == account) {
          // isRemove sets NORMAL and false sets ADMIN. The first matching account is changed in place
          // on the caller's list before the list is re-sorted.
          onlineChatMember.chatRoomMember.memberType = if (isRemove)
            MemberType.NORMAL
          else
            MemberType.ADMIN
          break
        }
        index++
      }
      it.onNext(roomRepository.sortMembersByRole(onlineChatMembers))
      it.onComplete()
    }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<List<OnlineChatMember>> {
      onlineUserMembers.value = it
    })

    return onlineUserMembers
  }

  /**
   * Removes the first member with that account, but only when the list is a CopyOnWriteArrayList;
   * any other list type is sorted unchanged. The removal changes the caller's list, and a null or
   * empty list gives no value.
   */
  fun removeOnlineMember(account: String, onlineChatMembers: MutableList<OnlineChatMember>?)
    : LiveData<List<OnlineChatMember>> {
    val onlineUserMembers = MutableLiveData<List<OnlineChatMember>>()

    if (CollectionUtils.isEmpty(onlineChatMembers)) {
      return onlineUserMembers
    }

    Flowable.create<List<OnlineChatMember>>(FlowableOnSubscribe<List<OnlineChatMember>> {
      val size = onlineChatMembers?.size!!
      var oldIndex = -1
      for (i in 0 until size) {
        val onlineChatMember = onlineChatMembers[i]
        if (onlineChatMember.chatRoomMember.account == account) {
          oldIndex = i
          break
        }
      }

      if (oldIndex != -1) {
        if (onlineChatMembers is CopyOnWriteArrayList<OnlineChatMember>) {
          onlineChatMembers.removeAt(oldIndex)
        }
      }
      it.onNext(roomRepository.sortMembersByRole(onlineChatMembers))
      it.onComplete()
    }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<List<OnlineChatMember>> {
      onlineUserMembers.value = it
    })

    return onlineUserMembers
  }

  /**
   * Sorts the given list by role on an io thread and publishes it on the main thread; a null or
   * empty list gives no value.
   */
  fun refreshOnlineList(account: String, onlineChatMembers: MutableList<OnlineChatMember>?,
    needRefresh: Boolean): LiveData<List<OnlineChatMember>> {
    val onlineUserMembers = MutableLiveData<List<OnlineChatMember>>()

    if (CollectionUtils.isEmpty(onlineChatMembers)) {
      return onlineUserMembers
    }

    Flowable.create<List<OnlineChatMember>>(FlowableOnSubscribe<List<OnlineChatMember>> {
      it.onNext(roomRepository.sortMembersByRole(onlineChatMembers!!))
      it.onComplete()
    }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<List<OnlineChatMember>> {
      onlineUserMembers.value = it
    })

    return onlineUserMembers
  }

  /**
   * 添加成员到列表
   * @param cacheMembers 在线成员列表
   * @param isAdd 是添加成员还是删除成员
   */
  @Synchronized fun addOnlineMember(uid: String?, chatRoomMember: ChatRoomMember?,
    cacheMembers: MutableList<OnlineChatMember>?,
    isAdd: Boolean): LiveData<List<OnlineChatMember>> {
    val onlineUserMembers = MutableLiveData<List<OnlineChatMember>>()

    if (uid == null || chatRoomMember == null) {
      return onlineUserMembers
    }

    Flowable.create<List<OnlineChatMember>>(FlowableOnSubscribe<List<OnlineChatMember>> {
      if (isAdd) {
        var isAdded = false
        uid.run {
          cacheMembers?.forEach {
            if (this.toLong() == it.uid) {
              isAdded = true
              // return@forEach only skips to the next element; the scan goes on, and just the
              // isAdded flag is used afterwards.
              return@forEach
            }
          }
          if (!isAdded) {
            val member = OnlineChatMember.coverToOnlineChatMember(chatRoomMember)
            if (member != null) {
              val members = ArrayList<OnlineChatMember>()
              members.add(member)
              // The new list is built fresh, so the caller's cacheMembers is not changed on the
              // add path.
              if (cacheMembers != null) {
                members.addAll(cacheMembers)
              }
              it.onNext(roomRepository.sortMembersByRole(members))
              it.onComplete()
            }
          }
        }
      } else if (cacheMembers != null && cacheMembers is CopyOnWriteArrayList<OnlineChatMember>) {
        //去掉该成员
        var oldIndex = -1
        val size = cacheMembers.size
        for (i in 0 until size) {
          val member = cacheMembers[i]
          // The loop does not stop at a match, so with duplicate accounts the last index is the
          // one removed.
          if (!TextUtils.isEmpty(member.chatRoomMember.account)
            && member.chatRoomMember.account == uid) {
            oldIndex = i
          }
        }

        if (oldIndex != -1) {
          cacheMembers.removeAt(oldIndex)
        }
        val copyResult = CopyOnWriteArrayList<OnlineChatMember>()
        copyResult.addAll(cacheMembers)
        it.onNext(copyResult)
        it.onComplete()
      }
    }, BackpressureStrategy.BUFFER).flatMap {
      val uids = it.filter { !TextUtils.isEmpty(it.chatRoomMember.account) }.map { it.chatRoomMember.account }
      // 从IM获取用户信息
      return@flatMap loadUserInfo(uids, it)
    }
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<List<OnlineChatMember>> {
      onlineUserMembers.value = it
    })

    return onlineUserMembers
  }

  /**
   * 发送聊天室文本消息
   */
  fun sendTextMessage(message: String) {
    nimRepository.sendChatRoomMessage(
      ChatRoomMessageBuilder.createChatRoomTextMessage(roomInfoCache.room?.roomId?.toString(), message),
      false).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
      // The sent message is added to the message cache (which posts it as a room event) only on
      // success, so the sender's own view shows it; failures are dropped silently.
      if (it != null && it.isSuccess) {
        // addMessage gets the sent message, which carries the server's send result.
        roomLocalStore.addMessage(it.data)
      }
    })
  }

  /**
   * 本房间在线人数
   */
  fun getOnlineNum(): MutableLiveData<Int> {
    return onlineNum
  }

  /**
   * After an initial 10-second delay and then every 10 seconds on an io thread, the cached room is
   * fetched again; on success the online user count is written to the cached room and to onlineNum
   * on the main thread. Each call adds another timer to disposables, and all of them stop in
   * onCleared.
   */
  fun startOnlineNumPolling() {
    disposables.add(Flowable.interval(10, 10, TimeUnit.SECONDS, Schedulers.io())
      .subscribe {
        val room = RoomInfoCache.INSTANCE.room
        if (room != null) {
          roomRepository.fetchRoomInfo(room.roomId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
              if (it != null && it.isSuccess) {

                // The room is read again here, since it may have been cleared or replaced while
                // the fetch was running.
                val roomVo = RoomInfoCache.INSTANCE.room
                roomVo?.onlineNum = it.data?.onlineUserCount

                onlineNum.value = it.data?.onlineUserCount
              }
            }
        }
      })
  }

  /**
   * 发送座驾消息
   */
  fun sendCarMessage(carParaDVo: CarVo?, position: Long?, chatRoomId: String?) {
    // The repository builds the car message for the given IM chat room id and the cached room id,
    // and the IM service sends it; the send result is ignored and nothing is added to the local
    // message store.
    val room = RoomInfoCache.INSTANCE.room
    roomRepository.sendCarMessage(carParaDVo, position, chatRoomId, room?.roomId)
      .flatMap { chatRoomMessage ->
        nimRepository.sendChatRoomMessage(chatRoomMessage, false)
      }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer { })
  }

  fun getRoomTags(): LiveData<Resource<List<RoomTagVo>>> {
    // The tag query result is wrapped in a Resource LiveData by executeRequestReturnLiveData.
    return executeRequestReturnLiveData(roomRepository.queryRoomTags())
  }

  fun getRoomBackgrounds(pageBody: PageBody): LiveData<Resource<List<RoomBgVo>>> {
    // The page number from pageBody is passed along with the background query.
    return executeRequestReturnLiveData(roomRepository.queryRoomBackgrounds(pageBody),
      pageBody.page)
  }

  fun getRoomPayConfig(
    backId: Long?,
    payType: Int?): LiveData<Resource<Int>> {
    // backId and payType go straight to setRoomBackground; its Int result is what the LiveData
    // carries.
    return executeRequestReturnLiveData(roomRepository.setRoomBackground(backId, payType))
  }

  /**
   * 发送系统通知消息
   */
  fun sendNoticeMessage(targetAccount: Long, targetNick: String) {
    // Builds a room notice attachment of the share subtype, naming the current user as sender and
    // the given account and nick as target.
    val attachment = RoomNoticeAttachment(BaseMsgAttachment.FIRST_ROOM_NOTICE, BaseMsgAttachment.SECOND_ROOM_NOTICE_SHARE)
    attachment.uid = userInfoCache.currentUid
    attachment.nick = (userInfoCache.currentUser?.nick)
    attachment.targetUid = (targetAccount)
    attachment.targetNick = (targetNick)
    nimRepository.sendChatRoomMessage(
      ChatRoomMessageBuilder.createChatRoomCustomMessage(roomInfoCache.room?.roomId?.toString(),
        attachment), false).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
      // As with text messages, only a successful send is added to the local message store so the
      // sender's view shows it.
      if (it != null && it.isSuccess) {
        roomLocalStore.addMessage(it.data)
      }
    })
  }
}
