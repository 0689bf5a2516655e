/*
 * Singleton in-memory copy of the user's friends: a map from account to Friend, and a set of
 * visible friend accounts that leaves out blacklisted ones and the session's own account.
 * loadFriends fills both from the SDK and clear empties them. The observers change these
 * collections and publish the affected account lists through the four LiveData fields.
 */
package com.galdanor.lib_business.im.cache

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.im.ImSession
import com.netease.nimlib.sdk.NIMSDK
import com.netease.nimlib.sdk.friend.model.Friend
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

class FriendCache private constructor() {

    companion object {
        fun getInstance() = Holder.instance
    }

    private object Holder {
        val instance = FriendCache()
    }

    /**
     * These are concurrent collections because loadFriends may run on an io thread through
     * CacheBootstrap.buildAsync.
     */
    val friendAccounts = CopyOnWriteArraySet<String>()
    val friends = ConcurrentHashMap<String, Friend>()

    val addedOrUpdatedLive = MutableLiveData<MutableList<String>>()
    val deletedLive = MutableLiveData<MutableList<String>>()
    val blackListAddedLive = MutableLiveData<MutableList<String>>()
    val blackListRemovedLive = MutableLiveData<MutableList<String>>()

    fun clear() {
        this.friendAccounts.clear()
        this.friends.clear()
    }

    fun loadFriends() {
        val friends = NIMSDK.getFriendService().getFriends()
        if (friends == null) {
            return
        } else {
            friends.forEach {
                this.friends[it.account] = it
            }

            val accountList = NIMSDK.getFriendService().getFriendAccounts()
            // An empty account list returns early, which leaves friends filled but friendAccounts
            // unchanged.
            if (accountList == null || accountList.isEmpty()) {
                return
            } else {
                // 这里会收到黑名单通知，更新缓存
                accountList.removeAll(NIMSDK.getFriendService().getBlackList())
                accountList.remove(ImSession.getInstance().getAccount())
                this.friendAccounts.addAll(accountList)
            }
        }
    }
}
