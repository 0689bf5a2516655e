/*
 * Keeps in-memory state for the current chat room: the room, the owner and manager members, lists
 * of room members and mic members, and a SparseArray of mic slots keyed by position. Lookups match
 * members by account string. The Long-uid variants turn the uid into a string with toString and
 * delegate to the string versions. Slot objects in the queue are changed in place rather than
 * replaced. clearRoom resets all of this state and also empties the shared message cache.
 */
package com.galdanor.lib_business.room.source.local

import android.arch.lifecycle.MutableLiveData
import android.text.TextUtils
import android.util.SparseArray
import cn.velrovo.utilscore.util.CollectionUtils
import com.galdanor.lib_business.room.vo.RoomMicInfo
import com.galdanor.lib_business.room.vo.RoomQueueInfo
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.netease.nimlib.sdk.chatroom.constant.MemberType
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember
import java.util.concurrent.CopyOnWriteArrayList

open class RoomInfoCache {

    var room: RoomVo? = null
    var ownerMember: ChatRoomMember? = null
    var managerMember: ChatRoomMember? = null
    /**
     * Copy-on-write lists give each lookup's iteration a snapshot while other calls add or remove
     * members.
     */
    var micMembers: CopyOnWriteArrayList<ChatRoomMember> = CopyOnWriteArrayList()
    val roomMembers = CopyOnWriteArrayList<ChatRoomMember>()
    /**
     * Slots are keyed by mic position. The 8 is only an initial capacity, not a limit.
     */
    val micQueue: SparseArray<RoomQueueInfo> = SparseArray<RoomQueueInfo>(8)
    val uidLiveData: MutableLiveData<Long> = MutableLiveData()

    companion object {
        // Created lazily on first access and shared by every caller of INSTANCE.
        @JvmStatic
        val INSTANCE: RoomInfoCache by lazy { RoomInfoCache() }
    }

    /**
     * 房间信息清空
     */
    fun clear() {
        clearRoom()
    }

    /**
     * 清除房间相关数据
     */
    fun clearRoom() {
        // Once this finishes, room is null, so isRoomOwner and isRoomOwnerId return false for
        // every uid.
        clearMembers()
        room = null
        // Removes the slots themselves, unlike clearQueueMembers, which keeps the slots and their
        // lock state.
        micQueue.clear()
        RoomMessageCache.INSTANCE.clearMessages()
    }

    /**
     * 清空房间成员相关缓存
     */
    fun clearMembers() {
        managerMember?.let {
            managerMember = null
        }
        ownerMember?.let {
            ownerMember = null
        }
        roomMembers.clear()
        micMembers.clear()
    }

    /**
     * 根据麦位position取队列信息
     */
    fun getQueueInfo(position: Int): RoomQueueInfo? {
        // The bound is the slot count, not the keys. With keys 0..7, position 8 returns null. A
        // key that is missing below the count also yields null from get.
        return if (position >= micQueue.size()) {
            null
        } else micQueue.get(position)
    }

    /**
     * 根据云信id查找麦位
     */
    fun findQueueInfoByAccount(account: String?): RoomQueueInfo? {
        if (TextUtils.isEmpty(account)) {
            return null
        }
        val size = micQueue.size()
        for (i in 0 until size) {
            // valueAt walks slots in ascending key order, so if an account sits in two slots, the
            // lower position is returned.
            val info: RoomQueueInfo = micQueue.valueAt(i)
            info.let {
                it.mChatRoomMember?.takeIf {
                    it.account == account
                }?.let {
                    return info
                }
            }
        }
        return null
    }

    /**
     * 根据uid查找麦位
     */
    fun findQueueInfoByUid(uid: Long?): RoomQueueInfo? {
        uid ?: return null
        return findQueueInfoByAccount(uid.toString())
    }

    /**
     * 添加成员到麦位队列
     */
    fun setQueueMember(micPosition: String, info: RoomQueueInfo?) {
        if (info == null || info.mChatRoomMember == null) {
            return
        }
        // micPosition must parse as an Int and name an existing key. Only the member reference is
        // copied into the slot, and the slot's other info stays.
        micQueue.get(micPosition.toInt()).mChatRoomMember = info.mChatRoomMember
    }

    /**
     * 更新麦序成员扩展信息
     */
    fun updateMemberExtension(member: ChatRoomMember?) {
        val size = micQueue.size()
        if (member == null || member.extension == null || TextUtils.isEmpty(member.account)) {
            return
        }
        for (i in 0 until size) {
            val key = micQueue.keyAt(i)
            val info = micQueue.get(key)
            info?.run {
                // Only the extension is copied onto the member object already in the slot. The
                // object itself is kept.
                if (info?.mChatRoomMember != null && member.account == info?.mChatRoomMember?.account) {
                    info?.mChatRoomMember?.extension = member.extension
                }
            }
        }
    }

    /**
     * 用新取到的成员替换房间成员缓存中同账号的成员
     */
    fun updateMember(member: ChatRoomMember) {
        // A member that is not already cached is ignored rather than added.
        val index = roomMembers.indexOfFirst { it.account == member.account }
        if (index != -1) {
            roomMembers[index] = member
        }
    }

    /**
     * 根据云信id查找房间成员
     */
    fun findRoomMemberByAccount(uid: String): ChatRoomMember? {
        for (member in roomMembers) {
            if (member.account == uid) {
                return member
            }
        }
        return null
    }

    /**
     * 根据云信id判断是否是本人
     */
    fun isCurrentUser(uid: String?): Boolean {
        // The literal string "null" counts as no user. Any other value must be numeric, because it
        // is parsed with toLong.
        return if (uid == null || uid == "null") {
            false
        } else isCurrentUserId(uid.toLong())
    }

    /**
     * 根据uid判断是否是本人
     */
    fun isCurrentUserId(uid: Long?): Boolean {
        return uid == UserInfoCache.instance.currentUid
    }

    /**
     * 根据云信id判断是否是房主
     */
    fun isRoomOwner(uid: String?): Boolean {
        // Compares the owner uid as a string: owner 12 matches "12" but not "012".
        return room != null && room?.uid?.toString() == uid
    }

    /**
     * 根据uid判断是否是房主
     */
    fun isRoomOwnerId(uid: Long?): Boolean {
        return room != null && room?.uid == uid
    }

    /**
     * 根据uid判断是否是房管（房间成员缓存中该成员为ADMIN）
     */
    fun isRoomManagerId(uid: Long?): Boolean {
        uid ?: return false
        // Depends on roomMembers, so a manager not yet in that list is reported as not a manager.
        return findRoomMemberByAccount(uid.toString())?.memberType == MemberType.ADMIN
    }

    /**
     * 判断云信ID是否在房间已登录成员中
     * true表示已进入了房间,false表示没有
     */
    fun isInRoom(uid: String?): Boolean {
        if (CollectionUtils.isEmpty(roomMembers) || uid == null) {
            return false
        }
        return roomMembers.any { it.account == uid }
    }

    /**
     * 判断uid是否在房间已登录成员中
     * true表示已进入了房间,false表示没有
     */
    fun isInRoomId(uid: Long?): Boolean {
        uid ?: return false
        return isInRoom(uid.toString())
    }

    /**
     * 判断云信ID是否在麦位已登录成员中
     * true表示已上麦,false表示没有
     */
    fun isOnMic(uid: String?): Boolean {
        if (CollectionUtils.isEmpty(micMembers) || uid == null) {
            return false
        }
        return micMembers.any { it.account == uid }
    }

    /**
     * 判断uid是否在麦位已登录成员中
     * true表示已上麦,false表示没有
     */
    fun isOnMicId(uid: Long?): Boolean {
        uid ?: return false
        return isOnMic(uid.toString())
    }

    /**
     * 判断云信ID是否在队列已登录成员中
     * true表示已入队列,false表示没有
     */
    fun isInQueue(uid: String?): Boolean {
        uid ?: return false

        val size = micQueue.size()
        for (i in 0 until size) {
            val info = micQueue.valueAt(i)
            if (info != null && info.mChatRoomMember != null && info.mChatRoomMember!!.account == uid) {
                return true
            }
        }
        return false
    }

    /**
     * 判断uid是否在队列已登录成员中
     * true表示已入队列,false表示没有
     */
    fun isInQueueId(uid: Long?): Boolean {
        return uid?.let {
            return isInQueue(it.toString())
        } ?: return false
    }

    /**
     * 获取用户的麦位，-1表示房主
     */
    fun getQueuePositionById(uid: Long?): Int {
        // Int.MIN_VALUE means the user is neither seated nor the owner.
        uid ?: return Integer.MIN_VALUE

        val size = micQueue.size()
        for (i in 0 until size) {
            val info = micQueue.valueAt(i)
            if (info != null && info!!.mChatRoomMember != null && info.mChatRoomMember!!.account == uid.toString()) {
                // Returns the SparseArray key, which is the mic position, not the loop index i.
                return micQueue.keyAt(i)
            }
        }

        // The slot scan runs first. Owner 12 with no slot gives -1, while owner 12 seated at key 3
        // gives 3.
        return if (isRoomOwnerId(uid)) -1 else Integer.MIN_VALUE
    }

    /**
     * 获取用户的麦位，-1表示房主
     */
    fun getQueuePosition(uid: String?): Int {
        // A non-null uid must be numeric, because toLong is applied directly.
        return uid?.let { getQueuePositionById(it.toLong()) } ?: Integer.MIN_VALUE
    }

    /**
     * 找到第一个空麦位， 如果都满了，返回 Int.MIN_VALUE
     */
    fun findEmptyMicPosition(): Int {

        val size = micQueue.size()
        if (size > 0) {
            for (i in 0 until size) {
                val key = micQueue.keyAt(i)
                // Destructures RoomQueueInfo into its first two components. The first one supplies
                // the slot's lock flag.
                val (queuePosition, member) = micQueue.valueAt(i)
                val roomMicInfo = queuePosition!!

                // A slot is free only when it has no occupant and is not locked. With keys 0..7,
                // slot 0 occupied and slot 1 locked, the result is 2.
                if (member == null && !roomMicInfo!!.isMicLock) {
                    return key
                }
            }
        }
        return Integer.MIN_VALUE
    }

    /**
     * 成功上麦
     * 麦位成员缓存中没有该成员时，则添加进缓存中的麦位成员中
     *
     * @param member {[ChatRoomMember]} 成员
     */
    fun addMicMember(member: ChatRoomMember?) {
        member ?: return
        val memberAccount = member.account
        // Deduplicates by account, so a second object with the same account keeps the first one in
        // the list.
        if (!hasMicMember(memberAccount)) {
            micMembers.add(member)
        }
    }

    /**
     * 下麦处理
     */
    fun removeMicMember(account: String) {
        if (CollectionUtils.isEmpty(micMembers) || TextUtils.isEmpty(account)) {
            return
        }
        val index = micMembers.indexOfFirst { it.account == account }
        // The manager reset runs whenever the current user's account is passed, even when that
        // account is not in micMembers.
        if (isCurrentUser(account) && managerMember != null) {
            // 房管下麦首先要通过这里重置一下状态
            managerMember!!.memberType = MemberType.NORMAL
        }
        if (index != -1) {
            micMembers.removeAt(index)
        }
    }

    /**
     * 判断云信ID是否在麦位已登录成员中
     * true表示已上麦,false表示没有
     */
    private fun hasMicMember(uid: String): Boolean {
        micMembers.forEach { if (it.account == uid) return true }
        return false
    }

    /**
     * 清空麦上房间成员信息
     */
    fun clearQueueMembers() {
        val size = micQueue.size()
        for (i in 0 until size) {
            val info = micQueue.valueAt(i)
            // Clears only the occupant. The slot and its mic info, including the lock state,
            // remain.
            if (info.mChatRoomMember != null) {
                info.mChatRoomMember = null
            }
        }
    }
}
