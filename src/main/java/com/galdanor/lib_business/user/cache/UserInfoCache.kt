/*
 * Holds session state in one lazily created instance: the current uid, account and ticket info,
 * wallet data, and an in-memory map of users by uid. currentUser reads that map with currentUid,
 * so it stays null until both are set.
 */
package com.galdanor.lib_business.user.cache

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.lib_business.user.vo.AccountInfo
import com.galdanor.lib_business.user.vo.TicketInfo
import com.galdanor.lib_business.user.vo.User
import com.galdanor.lib_business.user.vo.WalletInfo

/**
 * 用户信息缓存
 */
class UserInfoCache private constructor() {
    var currentUid: Long? = null

    private var userCache = HashMap<Long, User>()

    val walletLiveData = MutableLiveData<WalletInfo>()

    val userLiveData = MutableLiveData<User>()

    /**
     * Every assignment, including null, is posted to walletLiveData, so observers receive it on
     * the main thread even when it is set from a background thread.
     */
    var walletInfo: WalletInfo? = null
        set(value) {
            field = value
            walletLiveData.postValue(field)
        }

    var accountInfo: AccountInfo? = null

    var ticketInfo: TicketInfo? = null

    companion object {
        private val lazyInstance: Lazy<UserInfoCache> = lazy { UserInfoCache() }

        val instance: UserInfoCache
            get() {
                return lazyInstance.value
            }
    }

    val currentUser: User?
        get() {
            return userCache[currentUid]
        }

    fun getUser(uid: Long?): User? {
        return userCache[uid]
    }

    fun putUser(uid: Long, user: User) {
        if (userCache.containsKey(uid)) {
            userCache[uid] = user
        } else {
            userCache[uid] = user
        }
    }

    val ticket: String?
        get() {
            if (ticketInfo != null) {
                if (ticketInfo?.tickets != null) {
                    return ticketInfo!!.tickets!![0]?.ticket

                }
            }
            return null
        }

    /**
     * This is true only when currentUid is positive and NimRepository also reports a login; a null
     * or 0 uid gives false.
     */
    val isLoggedIn: Boolean
        get() {
            if (currentUid != null) {
                if ((currentUid ?: 0L) > 0 && NimRepository.INSTANCE.isLoggedIn()) {
                    return true
                }
            }
            return false
        }
}
