/*
 * Builds the NIM SDK's options from a Context. createSdkOptions joins two parts: the storage root
 * from getCacheDirPath, and the notification config built from the user's stored sound and
 * vibration settings. Both are read at the moment of the call.
 */
package com.galdanor.lib_common.base.nim

import android.content.Context
import android.preference.PreferenceManager
import com.netease.nimlib.sdk.SDKOptions
import com.netease.nimlib.sdk.StatusBarNotificationConfig

/**
 * 云信 SDK 配置
 */
object NimConfig {

    /**
     * The app's IM cache directory: "nim" under the external cache dir, or under the internal
     * cache dir when there is no external storage.
     */
    @JvmStatic
    fun getCacheDirPath(context: Context): String {
        // externalCacheDir is null when external storage is unavailable, which is why the internal
        // cache dir is the fallback.
        val base = context.externalCacheDir ?: context.cacheDir
        return base.absolutePath + "/nim"
    }

    /**
     * The message notification settings (SettingMsgFragment, the app's default preferences) as the
     * IM's status bar notification config. The settings screen shows a switch on while its stored
     * value is false (the default), so sound and vibration are on unless the stored value is true.
     */
    @JvmStatic
    fun createNotificationConfig(context: Context): StatusBarNotificationConfig {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val config = StatusBarNotificationConfig()
        // Example: a stored true (the switch shown off) gives ring = false. A missing key reads as
        // false and gives ring = true.
        config.ring = !preferences.getBoolean("msg_notification_sound", false)
        config.vibrate = !preferences.getBoolean("msg_notification_shake", false)
        return config
    }

    /**
     * Fills only the storage root and the notification config; every other option keeps the value
     * SDKOptions was constructed with.
     */
    @JvmStatic
    fun createSdkOptions(context: Context): SDKOptions {
        val options = SDKOptions()
        options.sdkStorageRootPath = getCacheDirPath(context)
        options.statusBarNotificationConfig = createNotificationConfig(context)
        return options
    }
}
