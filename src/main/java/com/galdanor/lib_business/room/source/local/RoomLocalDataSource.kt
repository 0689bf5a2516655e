/*
 * Declares how room data is read as LiveData, stored and cleared locally.
 */
package com.galdanor.lib_business.room.source.local

import android.arch.lifecycle.LiveData
import com.galdanor.lib_business.room.vo.RoomVo

interface RoomLocalDataSource {
    fun getRoom(): LiveData<RoomVo>

    fun setRoom(room: RoomVo)

    fun clear()
}
