/*
 * Shows a paged, pull-to-refresh list of home items. Pages are requested through HomeViewModel,
 * and results from its homeItems LiveData are rendered into HomeItemAdapter. The page counter is
 * shared state: refresh, retry and login reset it to 1, each fetch sends its current value, and
 * only a non-empty successful result advances it. The first load happens only with a network and a
 * true "auto_login" argument; otherwise a later LOGINED state from the activity-scoped
 * LoginViewModel starts it.
 */
package com.galdanor.miyin.home.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.velrovo.utilscore.util.CollectionUtils
import cn.velrovo.utilscore.util.NetworkUtils

import com.baidu.mobstat.StatService
import com.galdanor.lib_business.home.ui.HomeViewModel
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.ui.LoginViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.home.adapter.HomeItemAdapter
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : BaseFragment() {

    private var homeViewModel: HomeViewModel? = null
    private var loginViewModel: LoginViewModel? = null
    private var autoLogin = false
    private var adapter: HomeItemAdapter? = null
    // Next page number to request. Because it only advances after a non-empty SUCCESS, a failed
    // load-more is retried with the same number.
    private var page = 1
    public companion object {
        var TAG = HomeFragment::class.java.simpleName
        fun newInstance(isLogin: Boolean?): HomeFragment {
            val fragment = HomeFragment()
            val args = Bundle()
            // The `!!` throws if the caller passes null.
            args.putBoolean("auto_login", isLogin!!)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        homeViewModel = ViewModelProviders.of(this, UserViewModelFactory(activity)).get(HomeViewModel::class.java)
        // Scoped to the activity rather than this fragment, so the login state is the same
        // instance any other holder in that activity observes.
        loginViewModel = ViewModelProviders.of(activity, UserViewModelFactory(activity)).get(LoginViewModel::class.java)
        // `arguments` is used without a null check, so the fragment must carry arguments, as
        // newInstance sets them. When the key is missing, the default false skips the initial
        // fetch.
        autoLogin = arguments.getBoolean("auto_login", false)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_home, container, false)
        initStatusView(view?.findViewById<View>(R.id.content))
        return view
    }


    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        iv_tool_bar_right_icon.setImageResource(R.mipmap.ic_add_room)
        iv_tool_bar_right_icon.setOnClickListener {
            if (NetworkUtils.isNetworkAvailable(activity)) {//有网络时才能点击创建房间
                StatService.onEvent(activity, "room_open", "room_open", 1)
                Router.openRoom(activity, UserInfoCache.instance.currentUid)
            } else {
                showWarningRes(R.string.net_status_no_network_text)
            }
        }
        swipe_refresh.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout?) {
                // Load-more neither checks the network nor resets `page`; it asks for the page
                // after the last non-empty one.
                fetchPage()
            }

            override fun onRefresh(refreshLayout: RefreshLayout?) {
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    page = 1
                    fetchPage()
                } else {
                    showNoNetwork()
                }
            }
        })
        initRecyclerView()
        if (NetworkUtils.isNetworkAvailable(activity)) {
            hideStatus()
            if (autoLogin) {
                fetchPage()
            }
        } else {
            showNoNetwork()
        }
        // page 1 replaces the list, later pages are appended
        homeViewModel?.homeItems?.removeObservers(this)
        // Observers are bound to the fragment, not its view, so the earlier removal keeps a
        // recreated view from getting duplicate callbacks.
        homeViewModel?.homeItems?.observe(this, Observer { result ->
            result ?: return@Observer
            when (result.status) {
                Status.SUCCESS -> {
                    if (CollectionUtils.isEmpty(result.data)) {
                        // The branch uses result.page, not the field. For example, an empty page 3
                        // marks the footer as having no more data, and `page` stays 3.
                        if (result.page != 1) {
                            swipe_refresh.finishLoadMoreWithNoMoreData()
                        } else {
                            swipe_refresh.finishRefresh()
                            showEmpty()
                        }
                    } else {
                        if (result.page != 1) {
                            swipe_refresh.finishLoadMore()
                            adapter?.addItems(result.data)
                        } else {
                            swipe_refresh.finishRefresh()
                            // Clears a no-more-data state left by an earlier empty load-more, so
                            // paging works again after a refresh.
                            swipe_refresh.setNoMoreData(false)
                            showContent()
                            adapter?.setItems(result.data)
                        }
                        // Example: after page 1 returns items, `page` becomes 2, so the next
                        // onLoadMore requests page 2.
                        ++page
                    }
                }
                Status.FAILED -> {
                    if (result.page != 1) {
                        swipe_refresh.finishLoadMore()
                    } else {
                        swipe_refresh.finishRefresh()
                        showNoNetwork()
                    }
                }
                else -> {
                }
            }
        })

        loginViewModel?.getLoginStateLiveData()?.removeObservers(this)
        loginViewModel?.getLoginStateLiveData()?.observe(this, Observer {
            // This is the user module's Status, a different type from the imported vo.Status used
            // for home items.
            if (it?.status == com.galdanor.lib_business.user.vo.Status.LOGINED) {
                page = 1
                fetchPage()
            }
        })

    }

    private fun initRecyclerView() {
        // The image loader is tied to this fragment's lifecycle.
        val mImageLoader = MiYinGlide.with(this)
        adapter = HomeItemAdapter(mImageLoader)
        recycler_view.layoutManager = LinearLayoutManager(activity)
        recycler_view.adapter = adapter
    }

    // Called from the status view's retry action; it always restarts from page 1.
    override fun onRetry() {
        super.onRetry()
        hideStatus()
        page = 1
        fetchPage()
    }


    // Only hands the number to the view model. The result arrives later through the homeItems
    // observer, which is where `page` is advanced.
    private fun fetchPage() {
        homeViewModel?.setPage(page)
    }


    // Adds nothing to the superclass; the observers stay registered and are replaced on the next
    // onViewCreated.
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
