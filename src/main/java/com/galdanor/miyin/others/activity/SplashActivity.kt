/*
 * Shows a launch screen that first asks for phone-state and storage permissions and closes itself
 * if the result is false. Once granted, it creates the view models, starts the splash load and
 * observes account info: no account or a zero uid goes to login, otherwise the splash result is
 * loaded into the background image. A result with a picture fades in and holds for its delay
 * before the main screen opens, and tapping the picture opens it at once with the result. The
 * navigateReady flag gates every delayed navigation.
 */
package com.galdanor.miyin.others.activity

import android.Manifest
import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.galdanor.lib_business.init.SplashViewModel
import com.galdanor.lib_business.init.vo.SplashVo
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.user.activity.LoginActivity

class SplashActivity : BaseActivity() {

    private var splashViewModel: SplashViewModel? = null
    private lateinit var userViewModel: UserViewModel

    /**
     * Set true only after permissions are granted; cancelAnimation clears it, so a pending end
     * action's goToMain returns without navigating.
     */
    private var navigateReady = false

    /**
     * Keeps the latest splash result so the click handler can pass it to the main screen.
     */
    private var splashVo: SplashVo? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun onNewIntent(intent: Intent?) {
        // Replaces the stored intent so later reads of intent see the newest one.
        this.intent = intent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initRxPermissions(true)
        // When re-created from saved state, the launch intent is swapped for an empty one.
        if (savedInstanceState != null) {
            intent = Intent()
        }
        requestPermissions()
    }

    @SuppressLint("CheckResult")
    private fun requestPermissions() {
        getRxPermissions()?.request(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )?.subscribe { granted ->
            if (granted) {
                // Set before the views are wired, because goToMain does nothing while it is false.
                navigateReady = true
                initViewModels()
                loadSplashData()
                setupViews()
            } else {
                // A false result ends the activity without opening any other screen.
                finish()
            }
        }
    }

    private fun initViewModels() {
        splashViewModel = ViewModelProviders.of(this, UserViewModelFactory(this))[SplashViewModel::class.java]
        userViewModel = ViewModelProviders.of(this, UserViewModelFactory(this))[UserViewModel::class.java]
    }

    /**
     * 设置ViewS观察
     */
    private fun setupViews() {
        findViewById<ImageView>(R.id.iv_splash_bg).setOnClickListener {
            // Taps do nothing until a splash result with a non-empty picture has arrived.
            if (splashVo != null && splashVo?.pict?.isNotEmpty() == true) {
                // Clears navigateReady first so the animation's end action cannot open the main
                // screen a second time.
                cancelAnimation()
                MainActivity.LAUNCHER.start(this@SplashActivity, false, splashVo)
                finish()
            }
        }
        userViewModel.accountInfo.observe(this, Observer {
            // A null account or a uid of 0 counts as logged out.
            if (it == null || it.uid == 0L) {
                LoginActivity.Launcher.start(this@SplashActivity)
                finish()
            } else {
                splashViewModel?.loadSplash(application)?.observe(this, Observer {
                    splashVo = it
                    MiYinGlide.with(this@SplashActivity)
                        .load(it?.pict)
                        .into(findViewById<ImageView>(R.id.iv_splash_bg))
                    if (it?.pict?.isNotEmpty() == true) {
                        // Example: delay 3 gives a 200 ms start delay, a 500 ms fade, then a 3000
                        // ms hold before goToMain.
                        startSplashAnimation(it?.delay)
                    } else {
                        goToMain()
                    }
                })
            }
        })
    }

    private fun loadSplashData() {
        splashViewModel?.start(application)
    }

    /**
     * 淡入启动图，停留 delay 秒后进入主页
     */
    private fun startSplashAnimation(delay: Long?) {
        findViewById<ImageView>(R.id.iv_splash_bg).alpha = 0.0f

        // The later setStartDelay(200) overrides the earlier 0, and the start action sets alpha to
        // 0.4, so the visible fade runs from 0.4 to 1.0.
        findViewById<ImageView>(R.id.iv_splash_bg).animate()
            .alpha(1.0f).setDuration(500).setStartDelay(0)
            .withEndAction {
                // This animation changes no property and only acts as a timer; a null delay
                // becomes 0 ms.
                findViewById<ImageView>(R.id.iv_splash_bg).animate()
                    .setDuration((delay ?: 0L) * 1000L)
                    .withEndAction {
                        goToMain()
                    }.start()
            }
            .withStartAction {
                findViewById<ImageView>(R.id.iv_splash_bg).alpha = 0.4f
            }
            .setStartDelay(200)
            .start()
    }

    /**
     * Reached from the hold timer and from the empty-picture case; this path opens the main screen
     * without a splash result.
     */
    private fun goToMain() {
        if (!navigateReady) {
            return
        }
        MainActivity.LAUNCHER.start(this@SplashActivity, false)
        finish()
    }

    override fun onDestroy() {
        cancelAnimation()
        super.onDestroy()
    }

    private fun cancelAnimation() {
        if (findViewById<ImageView>(R.id.iv_splash_bg).animation != null) {
            findViewById<ImageView>(R.id.iv_splash_bg).animation?.cancel()
        }
        navigateReady = false
    }
}
