/*
 * Hosts the four tab fragments. Each is created on first selection and tagged "tab<index>", so a
 * recreated activity finds the ones the fragment manager restored. onCreate also wires the login
 * flows: a start without a finished login runs autoLogin, and a forever-observed logout returns to
 * the login screen. A linked room opens once IM is logged in, and the splash's link is opened.
 */
package com.galdanor.miyin.home.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.TextView
import com.galdanor.lib_business.init.vo.SplashVo
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.ui.LoginViewModel
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.user.vo.LoginState
import com.galdanor.lib_business.user.vo.Status
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status as ResourceStatus
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.home.fragment.DiscoverFragment
import com.galdanor.miyin.home.fragment.HomeFragment
import com.galdanor.miyin.home.fragment.MeFragment
import com.galdanor.miyin.home.fragment.MsgFragment
import com.galdanor.miyin.user.activity.LoginActivity

/**
 * 主页：首页、发现、消息、我的四个标签页
 */
class MainActivity : BaseActivity() {

    private lateinit var loginViewModel: LoginViewModel
    private lateinit var tabs: List<TextView>
    /**
     * Indexed like tabs; an entry stays null until its tab is first shown or restored.
     */
    private val fragments = arrayOfNulls<Fragment>(4)

    /** A logout (the settings' LoginViewModel.logout: logoutStatus SUCCESS, cleared at once) goes back to the login screen. */
    private val logoutObserver = Observer<Resource<Any>> {
        if (it?.status == ResourceStatus.SUCCESS) {
            LoginActivity.Launcher.start(this)
            finish()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shared with HomeFragment, which waits for its LOGINED state when the login was not done
        // on the login screen.
        loginViewModel = ViewModelProviders.of(this, UserViewModelFactory(this)).get(LoginViewModel::class.java)
        // True when the login or register screen just logged in; false, which is also the value
        // when the extra is missing, means an automatic login is still due.
        val loggedIn = intent.getBooleanExtra(EXTRA_AUTO_LOGIN, false)

        tabs = listOf(R.id.main_tab_home, R.id.main_tab_discover, R.id.main_tab_msg, R.id.main_tab_me)
                .map { findViewById<TextView>(it) }
        // Each listener captures loggedIn, because HomeFragment may only be created on a later tap
        // and needs the value then.
        tabs.forEachIndexed { index, tab -> tab.setOnClickListener { selectTab(index, loggedIn) } }
        // After recreation the manager already holds the restored fragments; finding them by tag
        // keeps selectTab from adding duplicates.
        fragments.indices.forEach { fragments[it] = supportFragmentManager.findFragmentByTag("tab$it") }
        selectTab(0, loggedIn)

        if (!loggedIn) {
            // Opened from the splash with a stored account: log in again with it. A failure that
            // cleared the stored session (the server refused its token) leaves nobody logged in.
            loginViewModel.autoLogin().observe(this, Observer {
                val code = it?.throwable?.code
                // Only these failures leave the screen. Any other failure, such as a network error
                // while the stored account is intact, stays here.
                if (it?.status == Status.FAILED && (code == LoginState.TOKEN_INVALIDE || code == LoginState.FIRST_LOGIN
                                || UserInfoCache.instance.accountInfo == null)) {
                    LoginActivity.Launcher.start(this)
                    finish()
                }
            })
        }

        // observeForever keeps this observer active while the activity is stopped behind another
        // screen; it is removed again in onDestroy.
        loginViewModel.getLogoutStatus().observeForever(logoutObserver)

        // A LinkedME link naming a room (MiddleActivity publishes it) opens the room once the account
        // is logged in (LinkedInfo.isImLogin: set by MiddleActivity, or by the login after it); once.
        val userViewModel = ViewModelProviders.of(this, UserViewModelFactory(this)).get(UserViewModel::class.java)
        userViewModel.getLinkedInfo().observe(this, Observer {
            // A roomUid that is missing or not a number is ignored.
            val roomUid = it?.roomUid?.toLongOrNull()
            if (it != null && it.isImLogin && roomUid != null) {
                // Cleared before navigating, so a later emission of the same LinkedInfo does not
                // open the room again.
                it.roomUid = null
                Router.openRoom(this, roomUid)
            }
        })

        // The current user (user/get), as the Me tab loads it: the own room's default title takes its nick.
        userViewModel.loadUserStatus()

        // A tap on the splash picture opens what it links to.
        val splash = intent.getParcelableExtra<SplashVo>(EXTRA_SPLASH)
        if (splash != null && splash.link.isNotEmpty()) {
            if (splash.link.startsWith("app://")) Router.navigate(this, splash.link) else Router.openH5(this, splash.link)
        }
    }

    override fun onDestroy() {
        // observeForever has no lifecycle owner to detach it, so without this the view model would
        // keep calling into a destroyed activity.
        loginViewModel.getLogoutStatus().removeObserver(logoutObserver)
        super.onDestroy()
    }

    private fun selectTab(index: Int, loggedIn: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        // Hides every existing tab fragment first, so only the chosen one is visible.
        fragments.forEach { if (it != null) transaction.hide(it) }
        // Example: the first tap on Msg (index 2) creates MsgFragment, stores it and adds it as
        // tab2; a later tap reuses it and only shows it.
        val fragment = fragments[index] ?: when (index) {
            0 -> HomeFragment.newInstance(loggedIn)
            1 -> DiscoverFragment()
            2 -> MsgFragment()
            else -> MeFragment()
        }.also {
            fragments[index] = it
            transaction.add(R.id.main_fragment, it, "tab$index")
        }
        // Adding, hiding and showing are committed together as one transaction.
        transaction.show(fragment).commit()
        // Marks only the chosen tab view as selected.
        tabs.forEachIndexed { i, tab -> tab.isSelected = i == index }
    }

    companion object LAUNCHER {
        private const val EXTRA_AUTO_LOGIN = "autoLogin"
        private const val EXTRA_SPLASH = "splash"

        /** [autoLogin]: the login was just done (login or register screen). */
        fun start(context: Context?, autoLogin: Boolean, splashVo: SplashVo? = null) {
            // A null context starts nothing.
            context ?: return
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(EXTRA_AUTO_LOGIN, autoLogin)
            if (splashVo != null) intent.putExtra(EXTRA_SPLASH, splashVo)
            context.startActivity(intent)
        }
    }
}
