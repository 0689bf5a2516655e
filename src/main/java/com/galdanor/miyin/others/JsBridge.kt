/*
 * Lets JavaScript in a WebView read the current user, device and room and open native screens,
 * through @JavascriptInterface methods. The getters read singleton caches and return null when
 * nothing is set. The open methods take ids as strings, parse them to Long and drop the request
 * when the string is empty or not numeric. Navigation goes through Router using the activity given
 * at construction.
 */
package com.galdanor.miyin.others

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.webkit.JavascriptInterface
import cn.velrovo.utilscore.UtilsCore
import cn.velrovo.utilscore.util.AppUtils
import cn.velrovo.utilscore.util.Md5Utils
import cn.velrovo.utilscore.log.LogUtils
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.miyin.base.Router

class JsBridge(private val activity: FragmentActivity) {

    /**
     * 获取当前用户票据的MD5
     */
    @JavascriptInterface
    fun getCurrentTicket(): String? {
        // Only an MD5 of the ticket ever leaves this method; it returns null when no ticket is
        // cached.
        val ticket = UserInfoCache.instance.ticket
        if (ticket != null) {
            return Md5Utils.md5(ticket)
        }
        return null
    }

    /**
     * 获取设备ID
     */
    @JavascriptInterface
    fun getDeviceId(): String {
        return AppUtils.getDeviceId(activity)
    }

    /**
     * 获取当前房间主播ID
     */
    @JavascriptInterface
    fun getCurrentRoomUid(): String? {
        val info = RoomInfoCache.INSTANCE.room
        // A uid of 0 is treated as no room, so the page gets null in both cases.
        return if (info == null || info.uid == 0L) null else info!!.uid.toString()
    }

    /**
     * 获取当前用户ID
     */
    @JavascriptInterface
    fun getCurrentUid(): String? {
        // currentUid is nullable, so pages receive null when no user is cached.
        val uid = UserInfoCache.instance.currentUid
        return uid?.toString()
    }

    @JavascriptInterface
    fun openCurrentRoom(uid: String?) {
        LogUtils.log("openRoom：$uid")
        // A null or empty uid is skipped. A non-numeric one prints a stack trace instead of
        // throwing back into the JavaScript call.
        if (!uid.isNullOrEmpty()) {
            try {
                Router.openRoom(activity, uid.toLong())
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

        }
    }

    @JavascriptInterface
    fun openChargePage() {
        Router.openAccount(activity)
    }

    @JavascriptInterface
    fun openUserPage(uid: String?) {
        LogUtils.log("openUserPage：$uid")
        if (!uid.isNullOrEmpty()) {
            try {
                Router.openUserDetail(activity, uid.toLong())
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

        }
    }

    @JavascriptInterface
    fun clipboardToPhone(content: String?) {
        // The clipboard service comes from the UtilsCore context rather than the activity.
        val systemService = UtilsCore.get().context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        systemService.setPrimaryClip(ClipData.newPlainText("text", content))
    }
}
