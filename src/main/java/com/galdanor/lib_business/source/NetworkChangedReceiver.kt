/*
 * Turns connectivity broadcasts into a NetWorkStatus posted to the shared NetworkStatusLiveData,
 * and logs a matching message for each case. Before Lollipop it asks ConnectivityManager for the
 * Wi-Fi and mobile network info by type. From Lollipop on it walks all networks and adds up a
 * score that tells which kinds are present and connected. Observers of NetworkStatusLiveData see
 * only the newest status written from onReceive.
 */
package com.galdanor.lib_business.source

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import cn.velrovo.utilscore.log.LogUtils

/**
 * 网络联通广播
 */
class NetworkChangedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> {
                val mConnectivityManager: ConnectivityManager = context?.getSystemService(
                        Context
                                .CONNECTIVITY_SERVICE
                ) as ConnectivityManager
                // getNetworkInfo returns null if the device has no network of that type, which
                // counts as disconnected.
                val wifiNetInfo: NetworkInfo? = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                val mobileNetInfo: NetworkInfo? = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                // Each status is built as (isConnected, isWifi, isMobile); any connected type sets
                // isConnected, and all four combinations of the two connected flags are handled.
                if (wifiNetInfo?.isConnected == true && mobileNetInfo?.isConnected == true) {
                    LogUtils.log("WIFI已连接,移动数据已连接")
                    NetworkStatusLiveData.getInstance().value = NetworkChangedReceiver.NetWorkStatus(true, true, true)
                } else if (wifiNetInfo?.isConnected == true && mobileNetInfo?.isConnected != true) {
                    NetworkStatusLiveData.getInstance().value = NetworkChangedReceiver.NetWorkStatus(true, true, false)
                    LogUtils.log("WIFI已连接,移动数据已断开")
                } else if (wifiNetInfo?.isConnected != true && mobileNetInfo?.isConnected == true) {
                    LogUtils.log("WIFI已断开,移动数据已连接")
                    NetworkStatusLiveData.getInstance().value = NetworkChangedReceiver.NetWorkStatus(true, false, true)
                } else {
                    LogUtils.log("WIFI已断开,移动数据已断开")
                    NetworkStatusLiveData.getInstance().value = NetworkChangedReceiver.NetWorkStatus()
                }
            }
            else -> {
                val manager = context?.getSystemService(
                        Context
                                .CONNECTIVITY_SERVICE
                ) as ConnectivityManager
                val allNetworks = manager.allNetworks
                // For each network, a disconnected mobile adds 1, a connected mobile adds 2, and
                // any Wi-Fi adds 4 whether or not it is connected.
                var dwMobileStand = 0
                for (network in allNetworks) {
                    // Networks whose info is null are skipped and add nothing to the score.
                    val mobileNetInfo = manager.getNetworkInfo(network) ?: continue
                    if (mobileNetInfo.type == ConnectivityManager.TYPE_MOBILE
                            && !mobileNetInfo.isConnected) {
                        dwMobileStand += 1
                    }
                    if (mobileNetInfo.type == ConnectivityManager.TYPE_MOBILE
                            && mobileNetInfo.isConnected) {
                        dwMobileStand += 2
                    }
                    if (mobileNetInfo.type == ConnectivityManager.TYPE_WIFI) {
                        dwMobileStand += 4
                    }
                }
                // Totals other than 0, 2, 4, 5 and 6 match no branch, and the previous status stays
                // in place.
                when (dwMobileStand) {
                    // Zero means that no mobile or Wi-Fi network with readable info was listed.
                    0 -> {
                        LogUtils.log("WIFI已断开,移动数据已断开")
                        NetworkStatusLiveData.getInstance().value = NetworkChangedReceiver.NetWorkStatus()
                    }
                    // A total of 2 means one connected mobile network and no Wi-Fi.
                    2 -> {
                        LogUtils.log("WIFI已断开,移动数据已连接")
                        NetworkStatusLiveData.getInstance().value = NetworkChangedReceiver.NetWorkStatus(true, false, true)
                    }
                    // For example, a Wi-Fi network plus an idle mobile network gives 4 + 1 = 5 and
                    // is treated like Wi-Fi only, while Wi-Fi with a connected mobile gives 4 + 2
                    // = 6.
                    4, 5 -> {
                        LogUtils.log("WIFI已连接,移动数据已断开")
                        NetworkStatusLiveData.getInstance().value = NetworkChangedReceiver.NetWorkStatus(true, true, false)
                    }
                    6 -> {
                        LogUtils.log("WIFI已连接,移动数据已连接")
                        NetworkStatusLiveData.getInstance().value = NetworkChangedReceiver.NetWorkStatus(true, true, true)
                    }
                }

            }
        }
    }

    /**
     * Status value carried by NetworkStatusLiveData; the all-default instance means no connection,
     * no Wi-Fi and no mobile, which the disconnected branches rely on.
     */
    data class NetWorkStatus(val isConnected: Boolean = false, val isWifi: Boolean = false, val isMobile: Boolean =
    false)
}
