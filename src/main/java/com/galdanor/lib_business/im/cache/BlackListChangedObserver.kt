/*
 * Keeps the friend cache in step with blacklist changes pushed by the NIM SDK: newly blocked
 * accounts leave the visible friend set, and unblocked ones rejoin it if they are still friends;
 * each non-empty change is then published through the cache's LiveData.
 */
package com.galdanor.lib_business.im.cache

import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.friend.FriendService
import com.netease.nimlib.sdk.friend.model.BlackListChangedNotify

internal class BlackListChangedObserver constructor(cache: FriendCache) : Observer<BlackListChangedNotify> {
    private val cache = cache

    override fun onEvent(notify: BlackListChangedNotify?) {
        val added = notify?.addedAccounts
        val removed = notify?.removedAccounts
        if (!added!!.isEmpty()) {
            cache.friendAccounts.removeAll(added)
            cache.blackListAddedLive.value = added
        }
        if (!removed!!.isEmpty()) {
            for (account in removed) {
                // Only accounts that the SDK still reports as friends are restored.
                if (NIMClient.getService(FriendService::class.java).isMyFriend(account)) {
                    cache.friendAccounts.add(account)
                }
            }
            cache.blackListRemovedLive.value = removed
        }
    }
}
