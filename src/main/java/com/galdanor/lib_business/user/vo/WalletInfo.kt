/*
 * Serializable holder of one user's balances; only uid is required, and each amount defaults to
 * zero.
 */
package com.galdanor.lib_business.user.vo

import java.io.Serializable

data class WalletInfo(
        var uid: Long,
        var diamondNum: Double = 0.0,
        var chargeGoldNum: Long = 0,
        var goldNum: Long = 0,
        var nobleGoldNum: Long = 0
) : Serializable
