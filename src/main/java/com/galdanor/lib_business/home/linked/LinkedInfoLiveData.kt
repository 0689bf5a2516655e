/*
 * Holds one process-wide LinkedInfoLiveData, created when the private holder object is first
 * touched and returned by every read of Factory.instance.
 */
package com.galdanor.lib_business.home.linked

import android.arch.lifecycle.MutableLiveData
import com.galdanor.lib_business.user.vo.LinkedInfo

/**
 * Description: 全局关联信息管理
 */

class LinkedInfoLiveData : MutableLiveData<LinkedInfo>() {

    companion object Factory {
        val instance: LinkedInfoLiveData
            get() = SingletonHolder.getLiveData
    }


    private object SingletonHolder {
        private val liveData = LinkedInfoLiveData()

        val getLiveData: LinkedInfoLiveData
            get() = liveData
    }
}
