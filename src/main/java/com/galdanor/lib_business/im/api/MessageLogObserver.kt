package com.galdanor.lib_business.im.api

import cn.velrovo.utilscore.util.log.Logger
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.model.IMMessage

/**
 * Logs every received IM message batch; it does nothing else.
 */
object MessageLogObserver : Observer<List<IMMessage>> {
    override fun onEvent(t: List<IMMessage>?) {
        Logger.d(t)
    }
}
