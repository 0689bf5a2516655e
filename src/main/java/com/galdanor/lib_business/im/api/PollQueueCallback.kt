/*
 * Result callback for ChatRoomManager.pollQueue that only logs the result code together with the
 * seat position given at construction; the returned entry and any exception are not used.
 */
package com.galdanor.lib_business.im.api

import cn.velrovo.utilscore.log.LogUtils
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.util.Entry

class PollQueueCallback(private val position: Int) : RequestCallbackWrapper<Entry<String, String>>() {

    override fun onResult(code: Int, result: Entry<String, String>?, exception: Throwable?) {
        logResult(code, result, exception)
    }

    private fun logResult(code: Int, result: Entry<String, String>?, exception: Throwable?) {
        LogUtils.logDebug(position.toString() + " 麦在NetEaseImManager里面下麦回调:code=" + code)
    }
}
