/*
 * Holds the process-wide IM account and options in one lazily created instance; the setters return
 * that instance so calls can be chained, and the account is also handed to NimUIKit.
 */
package com.galdanor.lib_business.im

import com.galdanor.lib_business.im.api.ImOptions
import com.netease.nim.uikit.api.NimUIKit

class ImSession {

    private var account: String? = null
    private var options: ImOptions? = null

    companion object {
        fun getInstance() = SingletonHolder.instance
    }

    private object SingletonHolder {
        val instance = ImSession()
    }

    fun getAccount() = account

    fun getOptions() = options

    fun setOptions(options: ImOptions): ImSession {
        this.options = options
        return this
    }

    fun setAccount(account: String): ImSession {
        this.account = account
        NimUIKit.setAccount(account)
        return this
    }
}
