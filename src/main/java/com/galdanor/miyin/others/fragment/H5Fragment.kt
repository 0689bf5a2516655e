/*
 * Shows a web page in a WebView, taking its URL from the "data" argument that newInstance sets,
 * and closes the host activity when that URL is empty. While the page loads, a handler-posted
 * ProgressTask fakes progress up to 96. onPageFinished then sets the bar to 100 and hides it.
 * Links to the same host stay in the WebView, and other hosts go to an outside app. After each
 * load, the page's getRightTitleInfo() result is parsed into WebJsBeanWrapper and handed to
 * H5Activity. The page titles become that activity's center title.
 */
package com.galdanor.miyin.others.fragment

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.velrovo.utilscore.log.LogUtils
import com.google.gson.Gson
import com.galdanor.lib_common.annotation.Keep
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.others.JsBridge
import com.galdanor.miyin.others.activity.H5Activity
import kotlinx.android.synthetic.main.fragment_h5.*
import java.lang.ref.WeakReference

/**
 * 网页
 */
class H5Fragment : BaseFragment() {

    private var url: String? = null
    /**
     * Fake load percentage, shared with ProgressTask and read only in the log in onPageFinished.
     * It grows by 3 per step, so 0 reaches 96 after 32 steps, and nothing here sets it back to 0.
     */
    private var progress: Int = 0
    private var jsBean: H5Fragment.WebJsBeanWrapper? = null
    private val handler = Handler()
    /**
     * One instance is reused for every post, so the removeCallbacks call in onDestroy can cancel
     * whichever run is still pending.
     */
    private val progressTask = H5Fragment.Companion.ProgressTask(this)
    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = arguments.getString("data")
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_h5, container, false)
    }

    override fun onDestroy() {
        // Drops the pending ProgressTask so that the 10 ms chain stops before the fragment goes
        // away.
        handler.removeCallbacks(progressTask)
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (TextUtils.isEmpty(url)) {
            activity.finish()
            return
        }

        // Starts the fake progress before the first load, so the bar moves while the page is still
        // blank.
        handler.post(progressTask)

        initWebView()

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A link away from the opened page's host goes to the browser, out of reach of the
                // app's JsBridge
                if (Uri.parse(url).host != Uri.parse(this@H5Fragment.url).host) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        // no app on the device opens it: the link is not followed
                    }
                    return true
                }
                view?.loadUrl(url)
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                LogUtils.logDebug("progress onPageFinished=$progress")

                progress_bar?.progress = 100
                progress_bar?.visibility = View.GONE

                // 检测是否需要右上角显示内容
                try {
                    webView.evaluateJavascript("getRightTitleInfo()") { value ->
                        LogUtils.log("js showTitleRightNotice 方法回调：$value ")

                        // evaluateJavascript passes the script's result as JSON text. A missing
                        // function or an empty return comes back as "null", which is skipped here.
                        if (!TextUtils.isEmpty(value) && "null" != value.toLowerCase()) {
                            jsBean = gson.fromJson(value, H5Fragment.WebJsBeanWrapper::class.java)
                            val ac = activity as H5Activity
                            ac.renderNavButton(jsBean)
                        }

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        webView.loadUrl(url)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.useWideViewPort = true // 适应分辨率

        // Page scripts reach JsBridge through the global name androidMiYinJsObj.
        webView.addJavascriptInterface(JsBridge(activity), "androidMiYinJsObj")

        // Appends a marker to the default user agent so that pages can tell they run inside this
        // app.
        webView.settings.userAgentString = webView.settings.userAgentString + " MiYinAppAndroid"

        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String) {
                super.onReceivedTitle(view, title)
                val host = activity
                if (host is H5Activity) {
                    host.setCenterTitle(title)
                }
            }
        }
    }

    fun checkStatusViewInitialized() {

        // Handles back navigation by stepping back through the WebView history first. The activity
        // is closed only when there is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            activity.finish()
        }

    }

    fun loadUrl(url: String?) {
        webView.loadUrl(url)
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

    companion object {

        val TAG = "H5Fragment"

        /**
         * The URL is stored under "data", which is the key onCreate reads back.
         */
        fun newInstance(url: String?): H5Fragment {
            val fragment = H5Fragment()
            val bundle = Bundle()
            bundle.putString("data", url)
            fragment.arguments = bundle
            return fragment
        }

        // 模拟加载进度，每 10ms 增加 3，直到 96
        class ProgressTask(fragment: H5Fragment) : Runnable {
            private val fragmentRef: WeakReference<H5Fragment> = WeakReference(fragment)

            override fun run() {
                fragmentRef.get()?.let {
                    LogUtils.logDebug("progress=${it.progress}")

                    // For example, a progress value of 93 becomes 96 and posts once more. The next
                    // run sees 96, which is not below 96, so it stops posting, and the bar then
                    // waits at 96 until onPageFinished.
                    if (it.progress < 96) {
                        it.progress += 3

                        it.progress_bar.progress = it.progress

                        it.handler.postDelayed(it.progressTask, 10)
                    }
                }
            }
        }
    }

    /**
     * Gson target for the JSON from getRightTitleInfo(). type is compared against TEXT and SHARE,
     * and data carries the page's picture, title, link and description.
     */
    @Keep
    data class WebJsBeanWrapper(
            var type: Int = 0,
            var data: WebJsBeanVo? = null
    ) {
        companion object {
            const val TEXT = 1 // 文字
            const val SHARE = 2 // 分享
        }
    }

    /**
     * Every field defaults to an empty string, but Gson can still leave one null when the JSON
     * holds an explicit null.
     */
    @Keep
    data class WebJsBeanVo(
            var pict: String? = "", // 图片
            var title: String? = "", // 标题
            var link: String? = "", // 分享链接
            var desc: String? = "" // 内容
    )
}
