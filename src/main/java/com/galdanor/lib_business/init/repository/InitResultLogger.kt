/*
 * Logs the outcome of the init request: a successful reply logs a fixed message, and anything else
 * logs the error's message, which is null when a reply arrived but failed.
 */
package com.galdanor.lib_business.init.repository

import cn.velrovo.utilscore.log.LogUtils
import com.galdanor.lib_business.init.vo.InitVo
import com.galdanor.lib_common.common.ServiceResult
import io.reactivex.functions.BiConsumer

internal object InitResultLogger : BiConsumer<ServiceResult<InitVo>?, Throwable?> {
    override fun accept(result: ServiceResult<InitVo>?, e: Throwable?) {
        if (null != result && result.isSuccess)
            LogUtils.log("初始化数据获取成功")
        else
            LogUtils.log(e?.message)
    }
}
