/*
 * Provides a base activity that inflates the layout from getLayoutId(), manages a shared toolbar
 * and closes itself when the IM login status says it won't auto-login. From onCreate to onDestroy
 * it observes NimRepository's status LiveData with a forever observer. onResume and onPause report
 * the page to StatService. Subclasses change behaviour by overriding getLayoutId,
 * exitOnForcedLogout and onNavBackClick. The toolbar helpers look up toolbar, fl_container,
 * iv_nav_back and tv_center_title in whatever layout was set.
 */
package com.galdanor.miyin.base.ui

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.miyin.R
import com.netease.nimlib.sdk.StatusCode
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.disposables.CompositeDisposable

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Stays null until initRxPermissions(true) is called, so getRxPermissions() returns null
     * before that.
     */
    private var rxPermissions: RxPermissions? = null
    private var disposables = CompositeDisposable()

    /** 登录状态观察者，无法自动登录时退出页面 */
    private val statusObserver = object : Observer<StatusCode> {
        override fun onChanged(t: StatusCode?) {
            onStatusChanged(t)
        }

        fun onStatusChanged(code: StatusCode?) {
            // A null status is ignored; only a status whose wontAutoLogin() is true ends the page
            // through exitOnForcedLogout().
            if (code?.wontAutoLogin() == true) {
                exitOnForcedLogout()
            }
        }
    }

    override fun onClick(v: View?) {

    }

    protected fun getRxPermissions() = rxPermissions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        // observeForever is not tied to this activity's lifecycle, so status changes arrive even
        // while the activity is paused or stopped. The matching removeObserver in onDestroy is
        // what stops the repository from holding this activity after it is gone.
        NimRepository.INSTANCE.statusLiveData.observeForever(statusObserver)
    }


    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
        NimRepository.INSTANCE.statusLiveData.removeObserver(statusObserver)
    }

    override fun onResume() {
        super.onResume()
        // Paired with StatService.onPause in onPause to mark when this page is in the foreground.
        com.baidu.mobstat.StatService.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        com.baidu.mobstat.StatService.onPause(this)
    }

    open fun getLayoutId(): Int {
        return R.layout.activity_root
    }

    /**
     * Default reaction to a status that won't auto-login; subclasses can override it to do more
     * than finish().
     */
    open fun exitOnForcedLogout() {
        finish()
    }

    /**
     * 设置状态栏透明的方法
     *
     * @param dark true-深色主体，false-浅色主体
     */
    fun setTransparentStatusBar(dark: Boolean = false) {
        // On Lollipop and later the translucent flag is cleared so the window paints its own
        // status bar colour, here transparent. KitKat has no statusBarColor, so the translucent
        // flag is used there instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        // Plain assignment replaces any flags set earlier, then lays content out behind the status
        // bar while keeping insets stable.
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (dark) {
            // LIGHT_STATUS_BAR draws dark status bar icons and exists only from M, so dark has no
            // effect below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }

    }


    /**
     * Must run with true before getRxPermissions() is used; with false an existing instance is
     * kept unchanged.
     */
    fun initRxPermissions(showRxPermissions: Boolean) {
        if (showRxPermissions) {
            rxPermissions = RxPermissions(this)
        }
    }


    fun showToolbar(show: Boolean) {
        val toolbar = findViewById<FrameLayout>(R.id.toolbar)
        toolbar.visibility = if (show) {
            View.VISIBLE
        } else View.GONE
        // Replaces the container's layout params with MATCH_PARENT in both directions. The top
        // margin equals the action bar size when the toolbar shows, so content starts below it,
        // and is 0 when the toolbar is hidden.
        val lp = CoordinatorLayout.LayoutParams(-1, -1)
        lp.topMargin = if (show) {
            resources.getDimensionPixelOffset(R.dimen.common_action_bar_size)
        } else {
            0
        }
        val container = findViewById<FrameLayout>(R.id.fl_container)
        container.layoutParams = lp
    }

    /**
     * Resolves the string resource and defers to the String overload.
     */
    protected fun initToolBar(resId: Int, showBack: Boolean = true) {
        val center = getString(resId)
        return initToolBar(center, showBack)
    }


    protected fun initToolBar(title: String, showBack: Boolean = true) {
        showToolbar(true)
        this.findViewById<AppCompatImageView>(R.id.iv_nav_back)
                .visibility = if (showBack) View.VISIBLE else {
            View.GONE
        }

        // The listener is set even when the back icon is hidden. A click goes through
        // onNavBackClick, so subclasses can replace the default finish().
        findViewById<AppCompatImageView>(R.id.iv_nav_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onNavBackClick()
            }
        })
        findViewById<TextView>(R.id.tv_center_title).text = title
    }

    open fun onNavBackClick() {
        finish()
    }
}
