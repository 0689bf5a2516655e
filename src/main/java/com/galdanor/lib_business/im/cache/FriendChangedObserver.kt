/*
 * Applies the SDK's friend change notifications to the cache. Every added or updated Friend is
 * stored and reported through addedOrUpdatedLive, but only accounts not on the blacklist join the
 * visible account set. Deleted accounts are removed from both collections and reported through
 * deletedLive.
 */
package com.galdanor.lib_business.im.cache

import com.netease.nimlib.sdk.NIMSDK
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify

internal class FriendChangedObserver constructor(cache: FriendCache) : Observer<FriendChangedNotify> {

    private val cache = cache

    override fun onEvent(notify: FriendChangedNotify?) {
        val addedOrUpdatedFriends = notify?.addedOrUpdatedFriends!!
        val friendAdded = ArrayList<String>(addedOrUpdatedFriends.size)
        val friendUpdated = ArrayList<String>(addedOrUpdatedFriends.size)
        val deletedFriends = notify.deletedFriends

        for (f in addedOrUpdatedFriends) {
            val account = f.account
            cache.friends[account] = f
            // This is recorded before the blacklist check, so blocked friends are still reported
            // as updated.
            friendUpdated.add(account)

            if (NIMSDK.getFriendService().isInBlackList(account)) {
                continue
            }
            friendAdded.add(account)
        }

        // 更新 friends
        if (!friendAdded.isEmpty()) {
            cache.friendAccounts.addAll(friendAdded)
        }
        if (!friendUpdated.isEmpty()) {
            cache.addedOrUpdatedLive.value = friendUpdated
        }

        // For example, deleting "a" removes it from friendAccounts and friends, then posts ["a"].
        if (!deletedFriends.isEmpty()) {
            cache.friendAccounts.removeAll(deletedFriends)
            for (userId in deletedFriends) {
                cache.friends.remove(userId)
            }
            cache.deletedLive.value = deletedFriends
        }
    }
}
