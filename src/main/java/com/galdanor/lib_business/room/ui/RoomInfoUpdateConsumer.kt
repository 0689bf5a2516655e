/*
 * Posts each room update ServiceResult to the given MutableLiveData as it arrives. When the result
 * carries a RoomVo, that RoomVo is then stored in RoomInfoCache. In every case, the result's code
 * and message are logged last.
 */
package com.galdanor.lib_business.room.ui

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.lib_common.common.ServiceResult
import cn.velrovo.utilscore.log.LogUtils
import io.reactivex.functions.Consumer

internal class RoomInfoUpdateConsumer internal constructor(private val liveData: MutableLiveData<Any>) : Consumer<ServiceResult<RoomVo>> {
    @Throws(Exception::class)
    override fun accept(roomVoServiceResult: ServiceResult<RoomVo>) {
        onResult(roomVoServiceResult)
    }

    fun onResult(result: ServiceResult<RoomVo>?) {
        liveData.setValue(result)
        // A result without data still reaches observers but leaves the cached room unchanged. A
        // null result logs null for both code and message.
        if (result?.data != null) {
            RoomInfoCache.INSTANCE.room = result!!.data!!
        }

        LogUtils.log("更新房间信息回调: code=${result?.code} ,message=${result?.message}")

    }

}
