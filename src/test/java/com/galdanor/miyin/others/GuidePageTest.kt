package com.galdanor.miyin.others

import android.content.ClipboardManager
import android.content.Context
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

/** The guide page (Me → guide): its top-right text link opens the contact page; back goes back, then closes. */
@RunWith(RobolectricTestRunner::class)
class GuidePageTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun theGuideLinksToTheContactPageAndBackGoesBack() {
        val main = OthersSteps.logIn("13800004502", "Newbie").get()
        val page = OthersSteps.openFromMe(main, R.id.me_help)
        // Robolectric's WebView loads nothing, so the page is fetched and its title and script
        // results are passed in here.
        OthersSteps.loadPage(page)
        assertEquals("User guide", page.findViewById<TextView>(R.id.tv_center_title).text.toString())
        val right = page.findViewById<TextView>(R.id.tv_right_title)
        // The right text is shown only because the guide page's getRightTitleInfo() answered
        // something, and the icon on the right stays hidden.
        assertEquals(View.VISIBLE, right.visibility)
        assertEquals("Contact us", right.text.toString())
        assertEquals(View.GONE, page.findViewById<View>(R.id.iv_nav_right).visibility)

        right.performClick()
        val webView = page.findViewById<WebView>(R.id.webView)
        // The link loads the contact page, and its URL is built on the test server's base URL.
        assertEquals(MiYinServer.baseUrl() + "helper/contact.html", shadowOf(webView).lastLoadedUrl)
        // A second loadPage is needed so the contact page's own title reaches the centre title.
        assertEquals("Contact us", OthersSteps.loadPage(page).let { page.findViewById<TextView>(R.id.tv_center_title).text.toString() })

        // back: the guide again (the WebView has it in its history), then the page screen closes
        shadowOf(webView).setCanGoBack(true)
        page.findViewById<View>(R.id.iv_nav_back).performClick()
        // With history present, back calls goBack once and does not finish the screen.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        shadowOf(webView).setCanGoBack(false)
        // With no history, back finishes the page screen.
        page.findViewById<View>(R.id.iv_nav_back).performClick()
        assertTrue(page.isFinishing)
    }
}
