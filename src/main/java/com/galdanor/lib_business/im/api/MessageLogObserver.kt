/*
 * Message-service observer registered by ChatRoomManager; it only logs each received batch of
 * messages.
 */
package com.galdanor.lib_business.im.api

import cn.velrovo.utilscore.log.LogUtils
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.model.IMMessage

object MessageLogObserver : Observer<List<IMMessage>> {
    override fun onEvent(t: List<IMMessage>?) {
        LogUtils.logList(t)
    }
}
