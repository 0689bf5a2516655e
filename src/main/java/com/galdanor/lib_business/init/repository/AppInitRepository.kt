/*
 * Runs the start-up init and keeps its results on disk for the next launch. start() loads faces,
 * registers a connectivity receiver and fires the init request. A successful reply removes the
 * receiver, caches the splash and face JSON, and downloads the splash image in the background;
 * until then, each connectivity change with a network retries. loadSplash() and loadFaceData()
 * read only cached state. createApi() must run before start(), or every init attempt returns at
 * once.
 */
package com.galdanor.lib_business.init.repository

import android.annotation.SuppressLint
import android.app.Application
import android.arch.lifecycle.MutableLiveData
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.text.TextUtils
import com.google.gson.Gson
import com.galdanor.lib_business.face.FaceManager
import com.galdanor.lib_business.face.vo.FaceVo
import com.galdanor.lib_business.init.api.SplashApi
import com.galdanor.lib_business.init.vo.InitVo
import com.galdanor.lib_business.init.vo.SplashVo
import com.galdanor.lib_business.source.AppCacheStore
import com.galdanor.lib_business.user.DataProvider
import com.galdanor.lib_common.common.ServiceResult
import cn.velrovo.utilscore.util.NetworkUtils
import io.reactivex.Single
import io.reactivex.functions.Consumer
import java.io.File

class AppInitRepository private constructor() {

    /**
     * Stays null until createApi() is called, and doStartInit does nothing while it is null.
     */
    private var splashApi: SplashApi? = null

    private var splashLiveData: MutableLiveData<SplashVo>? = null
    private var faceLiveData: MutableLiveData<List<FaceVo>>? = null

    private var networkReceiver: BroadcastReceiver? = null

    /**
     * True while an init request is in flight; it stops start() and the receiver from overlapping,
     * and doFinally clears it.
     */
    private var initializing = false
    private var receiverRegistered = false

    companion object {
        val sInstance: AppInitRepository by lazy { AppInitRepository() }
    }

    fun createApi(application: Application) {
        this.splashApi = DataProvider.getInstance(application).provideSplashApi()
    }

    /**
     * Builds the splash from the cache. No stored JSON posts null. Otherwise, if the stored local
     * path exists and its file is on disk, pict is replaced by that path. If the path is empty or
     * the file is gone, the remote pict is kept and a background download starts.
     */
    fun loadSplash(application: Application): MutableLiveData<SplashVo> {
        if (this.splashLiveData == null) {
            this.splashLiveData = MutableLiveData()
        }
        val splashJson = AppCacheStore.getSplashJson()
        if (TextUtils.isEmpty(splashJson)) {
            this.splashLiveData?.setValue(null)
        } else {
            val vo = Gson().fromJson(splashJson, SplashVo::class.java)
            val splashPath = AppCacheStore.getSplashPage()
            if (TextUtils.isEmpty(splashPath)) { // 图片丢失重新下载
                this.downloadPictIfNeeded(vo.pict, application)
            } else {
                val file = File(splashPath!!)
                if (!file!!.exists()) { // 图片已删除并重新下载
                    this.downloadPictIfNeeded(vo.pict, application)
                } else {
                    // 使用本地图片路径
                    vo.pict = splashPath
                }
            }
            this.splashLiveData?.setValue(vo)
        }
        return this.splashLiveData!!
    }

    /**
     * Returns what FaceManager holds at this moment; later face updates are not pushed into this
     * LiveData here.
     */
    fun loadFaceData(): MutableLiveData<List<FaceVo>> {
        if (this.faceLiveData == null) {
            this.faceLiveData = MutableLiveData()
        }
        this.faceLiveData?.setValue(FaceManager.getInstance().faces)
        return this.faceLiveData!!
    }

    fun start(application: Application) {
        FaceManager.getInstance().init(application)
        this.registerNetworkReceiver(application)
        this.doStartInit(application)
    }

    @SuppressLint("CheckResult")
    private fun doStartInit(application: Application) {
        // Skips when a request is already running or createApi() has not been called.
        if (this.initializing || splashApi == null) {
            return
        }
        this.initializing = true
        this.splashApi!!.init()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(io.reactivex.functions.Action { this.initializing = false })
                .doOnSuccess(Consumer<ServiceResult<InitVo>> { result ->
                    if (result.isSuccess && result.data != null) {
                        // 初始化成功
                        this@AppInitRepository.doUnregisterNetworkReceiver(application)
                        // The receiver is removed first, so no more retries start once data has
                        // arrived.
                        this@AppInitRepository.cacheInitData(result.data!!, application)
                    }
                })
                .subscribe(InitResultLogger)
    }

    /**
     * 缓存数据
     */
    private fun cacheInitData(vo: InitVo, application: Application) {
        // An empty string is stored when the reply has no splash, which makes the next
        // loadSplash() post null.
        AppCacheStore.setSplashJson(vo.splashVo?.getJson() ?: "")
        downloadPictIfNeeded(vo.splashVo?.pict, application)
        AppCacheStore.setFaceJson(vo.faceJson?.getJson() ?: "")
        FaceManager.getInstance().updateFaceList(vo.faceJson?.getJson())
    }

    /**
     * 下载图片
     *
     * @param url 地址
     */
    private fun downloadPictIfNeeded(url: String?, application: Application) {
        // 图片地址为空
        if (TextUtils.isEmpty(url)) {
            return
        }
        // 如果和之前缓存的地址相同且本地图片文件存在，无需下载
        if (url == AppCacheStore.getSplashPage()) {
            // This is reached only when url equals the stored local path; the download is skipped
            // while that file is still on disk.
            val file = File(url!!)
            if (file!!.exists()) {
                return
            }
        }
        // 下载
        Single.create(PictDownloader(application, url!!))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe()
    }

    /**
     * 注册网络变化的监听，如果发生了变化且当前未初始化成功，尝试再次初始化
     */
    private fun registerNetworkReceiver(application: Application) {
        // Registers at most once per instance, so repeated start() calls do not add receivers.
        if (this.receiverRegistered) {
            return
        }
        this.receiverRegistered = true

        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        this.networkReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val networkAvailable = NetworkUtils.isNetworkAvailable(context)
                // No retry while a request is running or the device is offline; any other
                // connectivity broadcast restarts init.
                if (initializing || !networkAvailable) {
                    return
                }
                // The application context is cast to Application because doStartInit needs one for
                // unregistering.
                this@AppInitRepository.doStartInit(context.applicationContext as Application)
            }
        }
        application.registerReceiver(this.networkReceiver, filter)
    }

    private fun doUnregisterNetworkReceiver(application: Application) {
        // Nothing is removed unless the receiver was registered and is still held; nulling it
        // afterwards stops a second success from unregistering again.
        if (!this.receiverRegistered || this.networkReceiver == null) {
            return
        }
        application.unregisterReceiver(this.networkReceiver)
        this.networkReceiver = null
    }

}
