package com.galdanor.lib_business.user.db

import com.galdanor.lib_business.user.vo.AccountInfo
import io.reactivex.Flowable

/**
 * Storage for saved account records; observeAccounts emits through a Flowable stream.
 */
interface AccountDao {
    fun getAccounts(): List<AccountInfo>

    fun observeAccounts(): Flowable<List<AccountInfo>>

    fun saveAccount(info: AccountInfo)

    fun clearAccounts()
}
