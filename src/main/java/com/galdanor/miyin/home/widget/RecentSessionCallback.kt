package com.galdanor.miyin.home.widget

import android.app.Activity
import com.netease.nim.uikit.business.recent.RecentContactsCallback

/**
 * 最近会话列表的回调
 *
 * The messages tab's callback for the UIKit recent contacts list: the tab fills in the digest of
 * custom messages and what a tapped session opens; [activity] is the screen hosting the list.
 */
abstract class RecentSessionCallback(protected val activity: Activity) : RecentContactsCallback
