/*
 * Reads LinkedME link properties from the "lmLinkProperties" intent extra, logs them, and copies
 * the new-user flag, four control parameters and the current login state into a LinkedInfo. The
 * result is published to LinkedInfoLiveData, and the activity finishes at once without showing any
 * UI.
 */
package com.galdanor.miyin.others.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import cn.velrovo.utilscore.log.LogUtils
import com.galdanor.lib_business.home.linked.LinkedInfoLiveData
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.vo.LinkedInfo
import com.microquation.linkedme.android.util.LinkProperties

class MiddleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.run {
            val parcelableExtra = intent.getParcelableExtra<LinkProperties>("lmLinkProperties")
            parcelableExtra?.run {
                LogUtils.log("%s: %s", "LinkedME", "Channel " + parcelableExtra.channel)
                LogUtils.log("%s: %s", "LinkedME", "control params " + parcelableExtra.controlParams)
                LogUtils.log("%s: %s", "LinkedME", "link(深度链接) " + parcelableExtra.lmLink)
                LogUtils.log("%s: %s", "LinkedME", "是否为新安装 " + parcelableExtra.isLMNewUser)
                val params = parcelableExtra.controlParams
                val info = LinkedInfo()
                info.isNewUser = parcelableExtra.isLMNewUser
                // A missing key returns null and leaves that LinkedInfo field at its default,
                // since only non-null values are assigned below.
                val roomUid = params["roomUid"]
                val shareUid = params["shareUid"]
                val linkedmeChannel = params["linkedmeChannel"]
                val type = params["type"]
                roomUid?.run { info.roomUid = this }
                linkedmeChannel?.run { info.channel = this }
                shareUid?.run { info.uid = this }
                type?.run { info.type = this }
                info.isImLogin = UserInfoCache.instance.isLoggedIn
                LinkedInfoLiveData.instance.value = info
            }
        }

        // Runs whether or not the extra was present, so the activity always closes.
        finish()
    }
}
