/*
 * Sets up the app process at startup. attachBaseContext installs multidex and Tinker support
 * first. onCreate then initializes the NIM client in every process and runs the rest of setup only
 * in the main process. onMainProcess builds UtilsCore before anything that reads its channel, then
 * configures the IM UI kit, crash reporting and upgrades, statistics, the RxNet HTTP client, deep
 * links, routing and the HTTP response cache. The nested objects are global callbacks handed to
 * RxJava and SmartRefreshLayout.
 */
package com.galdanor.miyin

import android.app.Application
import android.content.Context
import android.net.http.HttpResponseCache
import android.os.Build
import android.os.StrictMode
import android.support.multidex.MultiDex
import android.util.Log
import cn.velrovo.utilscore.UtilsCore
import cn.velrovo.utilscore.util.AppUtils
import cn.velrovo.utilscore.util.DeviceUtils
import cn.velrovo.utilscore.util.NetworkUtils
import cn.velrovo.utilscore.log.LogUtils
import com.alibaba.android.arouter.launcher.ARouter
import com.baidu.mobstat.StatService
import com.bumptech.glide.request.target.ViewTarget
import com.galdanor.lib_business.im.api.ImOptions
import com.galdanor.lib_business.im.api.SystemNotifyObserver
import com.galdanor.lib_business.im.ImSession
import com.galdanor.lib_business.room.attachment.ServiceMsgAttachment
import com.galdanor.lib_common.base.nim.NimConfig
import com.galdanor.lib_business.im.repository.NimRepository

import com.galdanor.miyin.base.ui.refresh.LoadMoreFooter
import com.galdanor.miyin.base.ui.refresh.ClassicsRefreshHeader
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.im.holder.ImServiceMsgViewHolder
import com.microquation.linkedme.android.LinkedME
import com.mob.MobSDK
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nim.uikit.api.UIKitOptions
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.util.NIMUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator
import com.scwang.smartrefresh.layout.api.RefreshFooter
import com.scwang.smartrefresh.layout.api.RefreshHeader
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.squareup.leakcanary.RefWatcher
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import org.net.rxnet.RxNet
import org.net.rxnet.model.HttpParams
import java.io.File
import java.io.IOException
import javax.net.ssl.HttpsURLConnection

class MiYinApp : Application() {

    private var mRefWatcher: RefWatcher? = null

    /**
     * Runs before onCreate. MultiDex.install comes first so that classes outside the primary dex
     * can be loaded by the Tinker setup and by everything after it.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
        Beta.installTinker()
    }

    override fun onCreate() {
        super.onCreate()

        // This call comes before the main-process check, so the NIM client is initialized in every
        // process the app starts, not only the main one.
        initNetEaseIM()

        // Everything below runs only in the main process; other processes get the NIM client and
        // nothing else.
        if (NIMUtil.isMainProcess(this)) {

            // 注册RxJava2.0处理异常回调
            RxJavaPlugins.setErrorHandler(DefaultErrorHandler)

            onMainProcess()
        }
    }

    private fun onMainProcess() {

        // UtilsCore must be built before initBaiduStatistics, initBugly and initRxNet, because all
        // three read UtilsCore.get().channel.
        val channelName = AppUtils.getChannel(this)
        UtilsCore.get().init(this)
                .setAppName("android_miyin")
                .setChannel(channelName)
                .setDebug(false)
                .setLogTag("MiYin_ ")
                .build()

        initUIKit()

        // 给Glide指定存放在View上的tag id
        ViewTarget.setTagId(R.id.tag_glide)
        initBugly()

        // 获取IMSession
        val imOptions = ImOptions()
        // Only openDefUrlFilter is changed from the ImOptions defaults before the options are
        // handed to the ImSession singleton.
        imOptions.openDefUrlFilter = true
        ImSession.getInstance().setOptions(imOptions)

        //初始化MobSDK
        MobSDK.init(this)

        initBaiduStatistics()

        initRxNet()

        initLinkedMe()

        setupLeakCanary()

        // 自定义消息类型
        NimUIKit.registerMsgItemViewHolder(ServiceMsgAttachment::class.java, ImServiceMsgViewHolder::class.java)

        // ARouter
        ARouter.init(this@MiYinApp)

        // 开启Http cache
        try {
            // The cache lives in an http folder under the external cache dir. If install throws
            // IOException, the error is logged and startup continues with no response cache.
            val httpCacheDir = File(applicationContext.externalCacheDir, "http")
            // 128 * 1024 * 1024 = 134,217,728 bytes, computed as Int and then widened to Long; the
            // product fits in Int.
            val httpCacheSize = (128 * 1024 * 1024).toLong()
            if (!httpCacheDir.exists()) {
                httpCacheDir.mkdirs()
            }
            HttpResponseCache.install(httpCacheDir, httpCacheSize)
        } catch (e: IOException) {
            LogUtils.logThrowable(e, "testtest")
        }

        // These are set after all other setup. Every SmartRefreshLayout created later that has no
        // header or footer of its own gets a ClassicsRefreshHeader and a LoadMoreFooter from these
        // objects.
        SmartRefreshLayout.setDefaultRefreshFooterCreator(RefreshFooterCreator)
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(RefreshHeaderCreator)
    }

    private fun initBaiduStatistics() {
        // Reads the channel stored by the UtilsCore build in onMainProcess, so this must run after
        // that build.
        val channelName = UtilsCore.get().channel
        StatService.setAppChannel(applicationContext, channelName, true)
        StatService.setLogSenderDelayed(20)
        StatService.setDebugOn(false)
        StatService.enableDeviceMac(applicationContext, true)
    }

    /**
     * 初始化网易云信SDK
     */
    private fun initUIKit() {
        // 初始化
        NimUIKit.init(this, buildUIKitOptions())

        // Runs after NimUIKit.init, so the repository and the notification observers start against
        // an initialized UI kit.
        NimRepository.INSTANCE.init(true)
        SystemNotifyObserver.getInstance().registerCustomNotificationObserver(true)

        SystemNotifyObserver.getInstance().registerSystemMessageObservers(true)
    }

    private fun buildUIKitOptions(): UIKitOptions {
        val options = UIKitOptions()
        // 设置app图片/音频/日志等缓存目录
        options.appCacheDir = NimConfig.getCacheDirPath(this) + "/" + "app"
        return options
    }


    /**
     * getLoginInfo always returns null here, so the client starts with no login info passed in.
     */
    private fun initNetEaseIM() {
        // 如果返回值为 null，则全部使用默认参数。
        NIMClient.init(this, getLoginInfo(), NimConfig.createSdkOptions(this))
    }

    /**
     * 初始化Bugly
     */
    private fun initBugly() {

        // All Beta fields are set before Bugly.init at the end, so the icons, banner, allowed
        // activities and download flags are in place when the upgrade module starts.
        Beta.largeIconId = R.mipmap.ic_launcher
        Beta.smallIconId = R.mipmap.ic_launcher_foreground
        Beta.defaultBannerId = R.mipmap.ic_launcher

        // Adds MainActivity to the activities on which Beta may show its upgrade dialog.
        Beta.canShowUpgradeActs.add(MainActivity::class.java)

        //设置是否显示消息通知栏
        Beta.enableNotification = true
        //设置更新时wifi下自动下载功能
        Beta.autoDownloadOnWifi = true

        val channel = UtilsCore.get().channel
        // The channel is set before Bugly.init so that reports carry it from the start. The last
        // init argument turns debug mode off.
        Bugly.setAppChannel(this, channel)

        Bugly.init(this, getString(R.string.bugly_app_id), false)
    }

    private fun initLinkedMe() {
        // The first call passes the context to create the LinkedME instance. The no-argument
        // getInstance on the next line relies on that instance already existing.
        LinkedME.getInstance(this)

        LinkedME.getInstance().setImmediate(false)
    }

    private fun initRxNet() {

        // Each header value is read once here at startup. So netType and netTypeName describe the
        // network at launch and do not follow later network changes.
        val headers = HttpParams()
        headers.put("os", "android")
        headers.put("osVersion", Build.VERSION.RELEASE)
        headers.put("app", "miyin")
        headers.put("ispType", DeviceUtils.getIspType(this).toString())//运营商类型
        headers.put("netType", NetworkUtils.getNetType(this).toString())
        headers.put("netTypeName", NetworkUtils.getNetTypeName(this))
        headers.put("model", DeviceUtils.getModel())
        headers.put("appVersion", AppUtils.getVersionName(this))
        headers.put("appVersionCode", AppUtils.getVersionCode(this).toString())
        headers.put("deviceId", AppUtils.getDeviceId(this))
        // These params go to RxNet as common params on the builder below. That builder takes its
        // base URL from the JVM system property when set, else the built-in default, and uses the
        // platform's default hostname verifier.
        headers.put("channel", UtilsCore.get().channel)


        //全局初始化RxNet
        RxNet.init(this).setDebug(false)
                // 默认基础地址; the setting miyin.api.url points the app at another server
                .setBaseUrl(System.getProperty("miyin.api.url", "https://www.app-host.example/"))
                .setCommonParams(headers)//设置公共参数
                .setCertificates()
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .build()
    }

    /**
     * 配置StrictMode
     */
    private fun enabledStrictMode() {
        // With detectAll and penaltyDeath on both policies, any thread or VM violation is logged
        // and then kills the process.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .penaltyDeath()
                .build())
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .penaltyDeath()
                .build())
    }

    private fun getLoginInfo(): LoginInfo? {
        return null
    }

    private fun setupLeakCanary() {
    }

    /**
     * RxJava全局默认的异常处理
     */
    object DefaultErrorHandler : Consumer<Throwable> {

        /**
         * Set as the global RxJava error handler, so errors that RxJava routes to
         * RxJavaPlugins.onError are only logged here and do not reach the thread's uncaught
         * exception handler.
         */
        override fun accept(throwable: Throwable) {
            logError(throwable)
        }

        /**
         * Writes the error twice: once to Logcat with its stack trace, and once through LogUtils
         * as a warning with the error's string form.
         */
        fun logError(error: Throwable) {
            Log.e("", "the subscribe() method default error handler", error)
            LogUtils.logWarning("the subscribe() method default error handler$error")
        }

    }

    /**
     * Passed to SmartRefreshLayout as the default header creator; each call builds a new
     * ClassicsRefreshHeader from the given context.
     */
    object RefreshHeaderCreator : DefaultRefreshHeaderCreator {

        override fun createRefreshHeader(
            context: Context,
            layout: RefreshLayout
        ): RefreshHeader {
            // This delegates to createHeader, which returns the concrete ClassicsRefreshHeader type.
            return createHeader(context, layout)
        }

        fun createHeader(
            context: Context,
            layout: RefreshLayout
        ): ClassicsRefreshHeader {
            return ClassicsRefreshHeader(context)
        }

    }

    /**
     * Passed to SmartRefreshLayout as the default footer creator; each call builds a new
     * LoadMoreFooter from the given context.
     */
    object RefreshFooterCreator : DefaultRefreshFooterCreator {

        override fun createRefreshFooter(
            context: Context,
            layout: RefreshLayout
        ): RefreshFooter {
            // This delegates to createFooter, which returns the concrete LoadMoreFooter type.
            return createFooter(context, layout)
        }

        fun createFooter(
            context: Context,
            layout: RefreshLayout
        ): LoadMoreFooter {
            return LoadMoreFooter(
                context
            )
        }

    }

    companion object

}
