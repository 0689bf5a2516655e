package com.galdanor.lib_business.user.db

import com.galdanor.lib_business.user.vo.AccountInfo
import io.reactivex.g

/**
 * Storage for saved account records; observeAccounts emits through a g stream.
 */
interface AccountDao {
    fun getAccounts(): List<AccountInfo>

    fun observeAccounts(): g<List<AccountInfo>>

    fun saveAccount(info: AccountInfo)

    fun clearAccounts()
}
