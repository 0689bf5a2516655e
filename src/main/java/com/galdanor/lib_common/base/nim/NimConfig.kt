package com.galdanor.lib_common.base.nim

import android.content.Context
import com.netease.nimlib.sdk.SDKOptions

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
        val base = context.externalCacheDir ?: context.cacheDir
        return base.absolutePath + "/nim"
    }

    @JvmStatic
    fun createSdkOptions(context: Context): SDKOptions {
        val options = SDKOptions()
        options.sdkStorageRootPath = getCacheDirPath(context)
        return options
    }
}
