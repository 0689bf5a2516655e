/*
 * Checks the invite-friends web page screen opened from the Me tab: the URL and title it loads,
 * each call its JavaScript bridge offers, and how the bridge treats missing or non-numeric
 * arguments. It then shares the page to WeChat, first with no account so sharing fails and then
 * with a ShareSDK test account so it succeeds, and checks the shared URL and title. Last it drives
 * the page's WebViewClient to show that links to the app's own server load inside the view while
 * other links go to a browser intent. The bridge is reached as the object registered on the
 * WebView under the name the page's script uses, and each call runs through OthersSteps.js.
 */
package com.galdanor.miyin.others

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import cn.velrovo.utilscore.util.AppUtils
import cn.velrovo.utilscore.util.Md5Utils
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.activity.ChatRoomActivity
import com.galdanor.miyin.user.activity.MyAccountActivity
import com.galdanor.miyin.user.activity.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.MiYinServer

/**
 * Job: the web pages and sharing one (Me → invite friends → the page screen): the page's title, its
 * JavaScript calls (JsBridge), a call with a missing argument, its share button.
 */
@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun theInvitePageCallsTheAppAndIsShared() {
        val main = OthersSteps.logIn("13800004501", "Host").get()
        val uid = MiYinServer.accountByPhone("13800004501")!!.uid
        val page = OthersSteps.openFromMe(main, R.id.me_my_share)
        val webView = page.findViewById<WebView>(R.id.webView)
        // The page URL is the test server's base URL plus the share page path.
        assertEquals(MiYinServer.baseUrl() + "share/share_info.html", shadowOf(webView).lastLoadedUrl)
        val html = OthersSteps.loadPage(page)
        // The served HTML calls the bridge by the same name the screen registers it under.
        assertTrue(html.contains("androidMiYinJsObj.getCurrentUid()"))
        assertEquals("Invite friends", page.findViewById<TextView>(R.id.tv_center_title).text.toString())
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.iv_nav_right).visibility)

        // the page's calls, as its script makes them
        val bridge = shadowOf(webView).getJavascriptInterface("androidMiYinJsObj") as JsBridge
        assertEquals(uid.toString(), OthersSteps.js { bridge.getCurrentUid() })
        // The page receives the MD5 of the login ticket, not the ticket itself.
        assertEquals(Md5Utils.md5(UserInfoCache.instance.ticket!!), OthersSteps.js { bridge.getCurrentTicket() })
        assertEquals(AppUtils.getDeviceId(page), OthersSteps.js { bridge.getDeviceId() })
        // Null while the user is in no room.
        assertNull(OthersSteps.js { bridge.getCurrentRoomUid() }) // in no room
        OthersSteps.js { bridge.clipboardToPhone("INVITE-$uid") }
        val clipboard = page.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("INVITE-$uid", clipboard.primaryClip!!.getItemAt(0).text.toString())
        OthersSteps.js { bridge.openUserPage("100001") }
        // The uid passed as a string comes out as the intent's uid extra.
        assertEquals("100001", OthersSteps.extra(OthersSteps.nextIntent(page, UserActivity::class.java), "uid"))
        OthersSteps.js { bridge.openCurrentRoom("100002") }
        assertEquals("100002", OthersSteps.extra(OthersSteps.nextIntent(page, ChatRoomActivity::class.java), "roomUid"))
        OthersSteps.js { bridge.openChargePage() }
        OthersSteps.nextIntent(page, MyAccountActivity::class.java)

        // a missing argument (null), or one that is no number: nothing opens
        OthersSteps.js { bridge.openUserPage(null) }
        OthersSteps.js { bridge.openCurrentRoom(null) }
        OthersSteps.js { bridge.openCurrentRoom("undefined") }
        OthersSteps.js { bridge.clipboardToPhone(null) }
        // A short settle before the check, so a screen started from work posted by these calls
        // would show up as started.
        AppRunner.settle(200)
        assertNull(shadowOf(page).nextStartedActivity)

        // share: WeChat not available here, then with an account
        page.findViewById<View>(R.id.iv_nav_right).performClick()
        AppRunner.settle(200)
        // The share sheet is the fragment tagged "i"; its WeChat item starts the share.
        page.supportFragmentManager.findFragmentByTag("i")!!.view!!.findViewById<View>(R.id.tv_share_weixin).performClick()
        // With no WeChat account set up in the test ShareSDK, sharing ends in the fail toast.
        AppRunner.settle { AppRunner.toastText() == page.getString(R.string.share_fail) }
        assertEquals(page.getString(R.string.share_fail), AppRunner.toastText())

        // Gives ShareSDK a WeChat account, so the same steps now succeed.
        ShareSDK.setTestAccount(Wechat.NAME, "wx-host", "token", "Host", "")
        page.findViewById<View>(R.id.iv_nav_right).performClick()
        AppRunner.settle(200)
        page.supportFragmentManager.findFragmentByTag("i")!!.view!!.findViewById<View>(R.id.tv_share_weixin).performClick()
        AppRunner.settle { AppRunner.toastText() == page.getString(R.string.share_success) }
        assertEquals(page.getString(R.string.share_success), AppRunner.toastText())
        val shared = ShareSDK.getPlatform(Wechat.NAME).lastShared
        // The shared link is the page URL with the sharer's uid added as shareUid.
        assertEquals(MiYinServer.baseUrl() + "share/share_info.html?shareUid=$uid", shared.url)
        assertEquals("Join me on the voice chat app", shared.title)

        // a link: one to the page's own site opens in it, one to another site in the browser
        val links = shadowOf(webView).webViewClient
        // A link on the test server's own site is loaded in the same WebView, so lastLoadedUrl
        // changes to it.
        links.shouldOverrideUrlLoading(webView, MiYinServer.baseUrl() + "helper/guide.html")
        assertEquals(MiYinServer.baseUrl() + "helper/guide.html", shadowOf(webView).lastLoadedUrl)
        links.shouldOverrideUrlLoading(webView, "https://www.example.org/news.html")
        // The outside link leaves lastLoadedUrl unchanged: it is not loaded in the view but handed
        // to an ACTION_VIEW intent.
        assertEquals(MiYinServer.baseUrl() + "helper/guide.html", shadowOf(webView).lastLoadedUrl)
        val browser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.example.org/news.html", browser.dataString)
    }
}
