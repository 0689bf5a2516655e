/*
 * Provides one app-wide LiveData of network status, created once when the private Holder object is
 * first accessed through getInstance.
 */
package com.galdanor.lib_business.source

import android.arch.lifecycle.MutableLiveData

/**
 * Description:
 * 网络状态
 */
class NetworkStatusLiveData : MutableLiveData<NetworkChangedReceiver.NetWorkStatus>() {
    companion object {
        fun getInstance(): NetworkStatusLiveData = NetworkStatusLiveData.Holder.getInstance()
    }

    private object Holder {
        private val instance = NetworkStatusLiveData()
        fun getInstance() = instance
    }
}
