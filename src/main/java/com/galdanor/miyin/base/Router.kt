/*
 * Builds app-internal URIs and opens the matching screen through ARouter. The open* helpers format
 * a path and query on the app scheme and pass it to navigate, which parses it. navigateByUri keeps
 * only URIs on the app scheme and host, copies every query parameter into the postcard as a string
 * extra, applies flags and navigates. Web pages go through openH5, and openRecord starts
 * BillActivity directly.
 */
package com.galdanor.miyin.base

import android.content.Context
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.net.Uri
import android.text.TextUtils
import cn.velrovo.utilscore.log.LogUtils
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.NavigationCallback
import com.alibaba.android.arouter.launcher.ARouter
import com.galdanor.miyin.user.activity.BillActivity

/**
 * 路由地址跳转
 */
class Router {

    /**
     * 路由导航逻辑
     */
    companion object {
        /**
         * Every open* URL begins with this, so its scheme and host must match the check in
         * navigateByUri, or navigation silently stops.
         */
        private val BASE_URL = "app://app.example"

        /**
         * Host of the app's web pages (protocol, guide, ...): the setting miyin.h5.url, else the API's
         * setting miyin.api.url (the pages live on the API's host), else the given host.
         */
        private val H5_URL: String
            get() = System.getProperty("miyin.h5.url") ?: System.getProperty("miyin.api.url", "https://www.app-host.example/")

        /**
         * Returns without doing anything for a null or empty url. Uri.parse does no checking, so
         * malformed input is rejected later in navigateByUri.
         */
        fun navigate(context: Context, url: String?, flags: Int = 0) {
            if (TextUtils.isEmpty(url)) return
            val uri = Uri.parse(url)
            navigateByUri(context, uri, flags)
        }

        fun navigateByUri(context: Context, uri: Uri?, flags: Int) {
            try {
                LogUtils.logWarning("ARouter uri= $uri")
                // Any URI missing a scheme, host or path, or on another scheme or host, ends
                // navigation with nothing logged beyond the line above.
                if (uri == null
                        || TextUtils.isEmpty(uri.scheme)
                        || TextUtils.isEmpty(uri.host)
                        || TextUtils.isEmpty(uri.path)
                        || "app" != uri.scheme
                        || "app.example" != uri.host
                        ) {
                    return
                }
                val postcard = ARouter.getInstance().build(uri)

                val queryNames = uri.queryParameterNames
                // All values arrive as strings: openRank(ctx, 1, 2) yields extras dataType "1" and
                // timeType "2", so target screens must read them as strings.
                for (paramKey in queryNames) {
                    postcard.withString(paramKey, uri.getQueryParameter(paramKey))
                }

                if (flags != 0) {
                    postcard.withFlags(flags)
                }

                // openRoom already passes FLAG_ACTIVITY_NEW_TASK. This step also adds it for
                // /room/main URIs reaching navigate from other callers, since a non-activity
                // context needs it to start an activity.
                if (uri.path == "/room/main") {
                    postcard.withFlags(FLAG_ACTIVITY_NEW_TASK)
                }

                postcard.navigation(context, object : NavigationCallback {

                    override fun onLost(postcard: Postcard) {
                        LogUtils.logDebug("$uri onLost...")
                    }

                    override fun onFound(postcard: Postcard) {
                        LogUtils.logDebug("$uri onFound...")
                    }

                    override fun onInterrupt(postcard: Postcard) {
                        LogUtils.logDebug("$uri onInterrupt...")
                    }

                    override fun onArrival(postcard: Postcard) {
                        LogUtils.logDebug("$uri onArrival...")
                    }
                })
            } catch (e: Exception) {
            }

        }

        /**
         * 房间直播间
         *
         * @param roomUid 房间号
         */
        fun openRoom(context: Context, roomUid: Long?) {
            // A null room id opens nothing.
            roomUid ?: return
            val url = "$BASE_URL/room/main?roomUid=$roomUid"
            navigate(context, url, FLAG_ACTIVITY_NEW_TASK)
        }

        /**
         * 搜索
         */
        fun openSearch(context: Context, searchWord: String) {
            // Encoding keeps the word as one parameter: a&b becomes a%26b, and getQueryParameter
            // decodes it back to a&b.
            val url = "$BASE_URL/search/main?searchWord=${Uri.encode(searchWord)}"
            navigate(context, url)
        }

        /**
         * 排行榜
         */
        fun openRank(context: Context, dataType: Int, timeType: Int) {
            val url = "$BASE_URL/rank/main?dataType=$dataType&timeType=$timeType"
            navigate(context, url)
        }

        /**
         * 用户详情
         */
        fun openUserDetail(context: Context, uid: Long?, isOpenEdit : Boolean = false) {
            val url = "$BASE_URL/me/detail?uid=$uid&isOpenEdit=$isOpenEdit"
            navigate(context, url)
        }

        /**
         * 粉丝和关注列表
         */
        fun openFansList(context: Context, isFans: Boolean) {
            val url = "$BASE_URL/me/fansList?isFans=$isFans"
            navigate(context, url)
        }

        /**
         * 座驾商城
         * @param position 默认显示tab位置
         */
        fun openShopCar(context: Context, position: Int) {
            val url = "$BASE_URL/shop/car?position=$position"
            navigate(context, url)
        }

        /**
         * 我的钱包
         */
        fun openAccount(context: Context) {
            val url = "$BASE_URL/me/account"
            navigate(context, url)
        }

        /**
         * 房间背景列表
         */
        fun openRoomBackground(context: Context) {
            val url = "$BASE_URL/room/bg"
            navigate(context, url)
        }

        /**
         * h5
         */
        fun openH5(context: Context, url: String) {
            // The page address becomes the url query parameter of an h5/main route, which
            // navigateByUri passes on as a string extra.
            val url = "$BASE_URL/h5/main?url=${url}"
            navigate(context, url)
        }

        /**
         * 协议
         */
        fun openProtocol(context: Context) {
            // H5_URL is read again on each call and must end in a slash, since the page path is
            // appended directly.
            openH5(context, "${H5_URL}helper/protocol.html")
        }

        /**
         * 使用指南
         */
        fun openGuide(context: Context) {
            openH5(context, "${H5_URL}helper/guide.html")
        }

        /**
         * 提现帮助
         */
        fun openWithdrawHelp(context: Context) {
            openH5(context, "${H5_URL}helper/withdraw.html")
        }

        /**
         * 联系我们
         */
        fun openContact(context: Context) {
            openH5(context, "${H5_URL}helper/contact.html")
        }

        /**
         * 邀请赚钱
         */
        fun openShareInfo(context: Context) {
            openH5(context, "${H5_URL}share/share_info.html")
        }

        /**
         * 兑换记录（提现/兑换页右上角的“记录”）: the bill screen opened on its exchange records.
         */
        fun openRecord(context: Context) {
            // Unlike the other helpers, this skips ARouter and starts BillActivity directly on its
            // redeem type.
            BillActivity.start(context, BillActivity.redeemType)
        }
    }
}
