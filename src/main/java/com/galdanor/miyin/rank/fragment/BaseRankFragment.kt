/*
 * Base for one ranking page. onCreate takes the view model and the dataType argument, and
 * onViewCreated builds a RankAdapter and observes the view model's result. Every load goes through
 * the subclass's loadData, which calls fetchRank with its own time value, and fetchRank only hands
 * a RankBody to the view model. The observer then switches between loading, content, empty and
 * no-network states and fills the adapter. Loads start when the view is created, on pull to
 * refresh and on retry.
 */
package com.galdanor.miyin.rank.fragment

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.velrovo.utilscore.log.LogUtils
import com.bumptech.glide.RequestManager
import com.galdanor.lib_business.activity.ActivityViewModel
import com.galdanor.lib_business.activity.vo.RankBody
import com.galdanor.lib_business.config.ParamConstants
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.rank.adapter.RankAdapter
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.common_smart_refresh_recycler_view.*

abstract class BaseRankFragment : BaseFragment() {

    private var viewModel: ActivityViewModel? = null
    // Read from the arguments set by a subclass's Factory.newInstance; 0 if the key is absent.
    private var dataType: Int = 0
    protected var adapter: RankAdapter? = null
        private set

    // Passed to RankAdapter as its spanCount.
    abstract fun getRankType(): Int
    abstract fun loadData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = getViewModel(ActivityViewModel::class.java)
        dataType = arguments.getInt(ParamConstants.getDataTypeName(), 0)
    }

    override fun onCreateView(inflater: LayoutInflater?, group: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater?.inflate(R.layout.common_smart_refresh_recycler_view, group, false)
        initStatusView(rootView?.findViewById(R.id.statusView))
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val glide: RequestManager = MiYinGlide.with(this)
        // A new adapter is made each time the view is created, so rows from an earlier view are
        // not carried over.
        adapter = RankAdapter(glide, dataType, getRankType())
        recycler_view.layoutManager = LinearLayoutManager(activity)
        recycler_view.adapter = adapter
        viewModel?.getResultLiveData()?.observe(this, Observer {
            when (it?.status) {
                Status.LOADING -> {
                    val smartRefreshLayout = swipe_refresh
                    // A user pull already shows the refresh header, so the full-screen loading
                    // view appears only when no refresh is running.
                    val dragging = smartRefreshLayout.isRefreshing()
                    if (!dragging) {
                        showLoading()
                    }
                }
                Status.SUCCESS -> {
                    // Success and failure both end the refresh so the header stops.
                    swipe_refresh.finishRefresh()
                    val data = it?.data
                    // A null or empty list shows the empty view and leaves the adapter's earlier
                    // rows untouched.
                    if (data == null || data.size == 0) {
                        showEmpty()
                    } else {
                        showContent()
                        LogUtils.log("" + data)
                        adapter?.setData(data)
                    }
                }
                Status.FAILED -> {
                    swipe_refresh.finishRefresh()
                    showNoNetwork()
                }
                else -> {}
            }
        })
        // Load-more is off; only pull-down refresh triggers a further load.
        swipe_refresh.setEnableLoadMore(false)
        swipe_refresh.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadData()
            }
        })
        // The observer and refresh listener are in place before this first request.
        loadData()
    }

    override fun onRetry() {
        super.onRetry()
        loadData()
    }

    // timeType comes from the subclass, and dataType comes from this fragment's arguments.
    protected fun fetchRank(timeType: Int) {
        viewModel?.setRankBody(RankBody(timeType, dataType))
    }

}
