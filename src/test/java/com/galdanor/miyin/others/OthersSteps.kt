package com.galdanor.miyin.others

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import cn.velrovo.utilscore.widget.NetStatusView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.home.fragment.DiscoverFragment
import com.galdanor.miyin.others.activity.H5Activity
import com.galdanor.miyin.others.activity.MiddleActivity
import com.galdanor.miyin.search.activity.SearchActivity
import com.microquation.linkedme.android.util.LinkProperties
import com.galdanor.miyin.user.AccountSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import com.galdanor.miyin.others.activity.SplashActivity
import com.galdanor.miyin.user.activity.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.MiYinServer
import java.net.HttpURLConnection
import java.net.URL

/** Steps shared by the tests of the settings, rank, search, web page and deep link screens. */
internal object OthersSteps {

    /** Makes an account and logs it in on the login screen (from the app's start); answers the main screen's controller. */
    fun logIn(phone: String, nick: String): ActivityController<MainActivity> {
        // Every account made here has the same password, and the login below types that same
        // password.
        MiYinServer.addAccount(phone, "secret1", nick)
        // This is the login screen from AccountSteps, not the controller that openLogin below
        // returns.
        val login = AccountSteps.openLogin()
        login.findViewById<android.widget.EditText>(R.id.et_user_account).setText(phone)
        login.findViewById<android.widget.EditText>(R.id.et_user_password).setText("secret1")
        login.findViewById<View>(R.id.btn_user_login).performClick()
        return nextController(login, MainActivity::class.java)
    }

    /** Launcher → Splash (no stored account) → the login screen (its controller). */
    fun openLogin(): ActivityController<LoginActivity> {
        // The permissions are granted first so the splash screen goes on to the login screen
        // instead of stopping to ask.
        AppRunner.grantStartPermissions()
        val app = RuntimeEnvironment.getApplication()
        // The splash screen is started from the app's own launch intent, as the launcher would
        // start it.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        return nextController(splash, LoginActivity::class.java)
    }

    /** As AccountSteps.next, with the controller (to pause and resume the screen). */
    fun <T : Activity> nextController(from: Activity, cls: Class<T>): ActivityController<T> {
        val intent = nextIntent(from, cls)
        // setup() takes the new screen through create, start and resume, so it is live when
        // returned.
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** The intent of the next screen [from] started (waits for it); it must be of [cls]. */
    fun nextIntent(from: Activity, cls: Class<*>): Intent {
        // The peek leaves the intent queued, and the read below consumes it, so the next call sees
        // the screen started after this one.
        AppRunner.settle(10000) { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertNotNull("no screen started from ${from.javaClass.simpleName}", intent)
        // The intent must name exactly this class, so a wrong screen fails the test here instead
        // of later.
        assertEquals(cls.name, intent.component?.className)
        return intent
    }

    /** Main screen → the Discover tab; answers its fragment's view. */
    fun openDiscover(main: MainActivity): View {
        main.findViewById<View>(R.id.main_tab_discover).performClick()
        AppRunner.settle(300)
        // Throws when the Discover fragment is missing, which fails the calling test.
        val discover = main.supportFragmentManager.fragments.first { it is DiscoverFragment }
        return discover.view!!
    }

    /** The views of the list's rows as laid out (waits for at least [min] rows). */
    fun rows(list: RecyclerView, min: Int = 1): List<View> {
        AppRunner.settle { list.childCount >= min }
        // Only the children the RecyclerView has laid out are returned, so rows off screen are not
        // included.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** An extra of a started screen's intent as text (the router hands query values on as text or typed). */
    fun extra(intent: Intent, key: String): String? = intent.extras?.get(key)?.toString()

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    /** The text the status layer (NetStatusView) shows over [root], or null when it is hidden. */
    fun statusText(root: View): String? {
        // The first NetStatusView found depth-first is used, and a screen without one answers
        // null.
        val status = find(root) { it is NetStatusView } ?: return null
        if (status.visibility != View.VISIBLE) return null
        // The first visible TextView inside the status layer holds the message.
        return (find(status) { it is TextView && it.visibility == View.VISIBLE } as TextView?)?.text?.toString()
    }

    /**
     * A depth-first search that checks the root before its children, returning the first match or
     * null.
     */
    fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    fun fragment(activity: android.support.v4.app.FragmentActivity, cls: Class<out Fragment>): Fragment =
        activity.supportFragmentManager.fragments.first { cls.isInstance(it) }

    /**
     * Plays the WebView of the page screen (Robolectric's loads nothing): fetches the page it was
     * asked to load from the server, hands its title to the page's WebChromeClient, finishes the
     * load (the page's WebViewClient then asks for getRightTitleInfo()), and answers that call with
     * what the page's getRightTitleInfo() returns (null when it has none). Answers the page's HTML.
     */
    fun loadPage(h5: H5Activity): String {
        val webView = h5.findViewById<WebView>(R.id.webView)
        val shadow = shadowOf(webView)
        val url = shadow.lastLoadedUrl
        assertNotNull("the page screen loaded nothing", url)
        // The page is fetched over real HTTP from the test server, and anything other than a 200
        // answer fails.
        val connection = URL(url).openConnection() as HttpURLConnection
        assertEquals(200, connection.responseCode)
        val html = connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        // The non-greedy pattern takes the first title, and since the dot does not match a
        // newline, a title spread over several lines is not found.
        val title = Regex("<title>(.*?)</title>").find(html)?.groupValues?.get(1)
        if (title != null) shadow.webChromeClient?.onReceivedTitle(webView, title)
        // Finishing the load is what makes the page's WebViewClient evaluate getRightTitleInfo().
        shadow.webViewClient.onPageFinished(webView, url)
        AppRunner.settle(100)
        assertEquals("getRightTitleInfo()", shadow.lastEvaluatedJavascript)
        // The body of the return statement is taken as raw text, so a page containing "function
        // getRightTitleInfo() { return {"a":1}; }" hands {"a":1} to the callback.
        val info = Regex("function getRightTitleInfo\\(\\) \\{ return (.*?); \\}").find(html)?.groupValues?.get(1)
        // The text "null" is what the callback receives when the page has no such function.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue(info ?: "null")
        AppRunner.settle(100)
        return html
    }

    /** Runs a call of the page's script on a thread of its own, as the WebView's JavaBridge thread does. */
    fun <T> js(call: () -> T): T {
        var result: Result<T>? = null
        // runCatching keeps the call's exception so getOrThrow can throw it again on the test
        // thread.
        val thread = Thread({ result = runCatching(call) }, "JavaBridge")
        thread.start()
        // The join makes the call synchronous, and the settle after it lets work posted to the
        // main thread run.
        thread.join()
        AppRunner.settle(100)
        return result!!.getOrThrow()
    }

    /** Search: three rooms: two open ("Music Night" with two listeners, "Music Lounge"), one closed ("Late Talk"). */
    fun searchRooms(): List<Long> {
        // The index is appended to a shared prefix, which gives three distinct phones in the order
        // of the nicknames.
        val owners = listOf("Luna", "Sky", "Moss").mapIndexed { i, nick -> MiYinServer.addAccount("1380000300$i", "pw", nick) }
        MiYinServer.withState { s ->
            s.newRoom(s.accounts[owners[0]]!!).apply { title = "Music Night"; onlineUids.addAll(listOf(1L, 2L)) }
            s.newRoom(s.accounts[owners[1]]!!).title = "Music Lounge"
            // valid = false marks the room as closed.
            s.newRoom(s.accounts[owners[2]]!!).apply { title = "Late Talk"; valid = false }
        }
        // The owners' uids are returned in seeding order, one for each room.
        return owners
    }

    /** Logs [phone] in, Discover → search: the search screen. */
    fun openSearch(phone: String): SearchActivity {
        val main = logIn(phone, "Finder").get()
        // The search screen opens from the right icon of the Discover toolbar.
        openDiscover(main).findViewById<View>(R.id.iv_tool_bar_right_icon).performClick()
        val search = nextController(main, SearchActivity::class.java).get()
        AppRunner.settle(300)
        return search
    }

    /** Me → the row [row]: the web page it opens. */
    fun openFromMe(main: MainActivity, row: Int): H5Activity {
        main.findViewById<View>(R.id.main_tab_me).performClick()
        AppRunner.settle(300)
        main.findViewById<View>(row).performClick()
        val intent = nextIntent(main, H5Activity::class.java)
        // The page screen is built from the captured intent, but its WebView still needs loadPage
        // to show anything.
        return Robolectric.buildActivity(H5Activity::class.java, intent).setup().get()
    }

    /** The link opened: LinkedME starts MiddleActivity with the link's properties. */
    fun openLink(params: Map<String, String>): MiddleActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MiddleActivity::class.java)
        // The link properties travel in the extra MiddleActivity reads, and a copy of the
        // parameters goes in as a HashMap.
        intent.putExtra("lmLinkProperties", LinkProperties("wechat", HashMap(params), "https://lkme.example/AbC", false))
        return Robolectric.buildActivity(MiddleActivity::class.java, intent).setup().get()
    }
}
