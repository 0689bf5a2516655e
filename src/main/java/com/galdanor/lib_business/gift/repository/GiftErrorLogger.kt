/*
 * Logs each RxJava error it receives with its message; it serves as the error consumer for gift
 * list loading.
 */
package com.galdanor.lib_business.gift.repository

import cn.velrovo.utilscore.log.LogUtils
import io.reactivex.functions.Consumer

internal object GiftErrorLogger : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        logError(t)
    }

    private fun logError(e: Throwable) {
        LogUtils.logThrowable(e, e.message)
    }
}
