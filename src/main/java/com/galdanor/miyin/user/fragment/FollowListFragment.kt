/*
 * Pages through the current user's fans or followed users. load posts a FollowBody to the view
 * model, and each page that comes back through getFansList goes to onPage, which replaces the rows
 * on page 1 and appends them otherwise. The refresh layout drives the paging: pull-to-refresh asks
 * for page 1, and load-more asks for the page after pageNo. isFans is read from the arguments
 * before the view exists and is passed to both the query and the adapter.
 */
package com.galdanor.miyin.user.fragment

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.lib_business.user.vo.User
import com.galdanor.lib_business.user.vo.body.FollowBody
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.room.listener.ResultCallback
import com.galdanor.miyin.user.adapter.ManagerAdapter
import kotlinx.android.synthetic.main.common_smart_refresh_recycler_view.*

/**
 * The current user's fans (fans/fans/list) or the users they follow (fans/idol/list), page by page;
 * pull to refresh, scroll to the end for the next page. A row or its button opens that user's room.
 */
class FollowListFragment : BaseFragment() {

    private lateinit var userViewModel: UserViewModel
    private lateinit var adapter: ManagerAdapter
    private var isFans = true
    // Last page that loaded; a failed load leaves it unchanged, so load-more asks for the same
    // page again.
    private var pageNo = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments default to the fans list.
        isFans = arguments?.getBoolean(KEY_IS_FANS, true) ?: true
        userViewModel = getViewModel(UserViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.common_smart_refresh_recycler_view, container, false)
        initStatusView(rootView.findViewById(R.id.loading_layout))
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = ManagerAdapter(MiYinGlide.with(this), isFans)
        adapter.setOnItemClickListener(object : ResultCallback<User> {
            override fun onResult(t: User?) {
                // A null user is ignored; otherwise the room of that user's uid opens.
                t?.let { Router.openRoom(activity!!, it.uid) }
            }
        })
        recycler_view.layoutManager = LinearLayoutManager(activity)
        recycler_view.adapter = adapter
        swipe_refresh.setOnRefreshListener { load(1) }
        swipe_refresh.setOnLoadMoreListener { load(pageNo + 1) }

        userViewModel.getFansList().observe(this, Observer { onPage(it) })
        showLoading()
        load(1)
    }

    private fun load(page: Int) {
        userViewModel.submitFollowQuery(FollowBody(uid = UserInfoCache.instance.currentUid, pageNo = page,
                pageSize = PAGE_SIZE, isFans = isFans))
    }

    private fun onPage(resource: Resource<List<User>>?) {
        when (resource?.status) {
            Status.SUCCESS -> {
                val page = resource.page ?: 1
                val users = resource.data ?: emptyList()
                pageNo = page
                // Page 1 replaces the rows, so a pull-to-refresh drops any older pages.
                if (page == 1) {
                    adapter.setData(users)
                    swipe_refresh.finishRefresh()
                    if (users.isEmpty()) showEmpty() else showContent()
                } else {
                    adapter.addData(users)
                    swipe_refresh.finishLoadMore()
                }
                // A short page ends paging: with a page size of 20, a page of 20 users keeps
                // load-more on, while 13 turns it off.
                swipe_refresh.setNoMoreData(users.size < PAGE_SIZE)
            }
            Status.FAILED -> {
                // Both finish calls run because the failure may come from either a refresh or a
                // load-more.
                swipe_refresh.finishRefresh(false)
                swipe_refresh.finishLoadMore(false)
                // Only an empty list gives way to the no-network view; otherwise the rows stay and
                // the error message is shown as a toast.
                if (adapter.itemCount == 0) showNoNetwork() else showToast(resource.throwable?.message)
            }
            else -> {
            }
        }
    }

    override fun onRetry() {
        super.onRetry()
        showLoading()
        load(1)
    }

    companion object {
        private const val KEY_IS_FANS = "isFans"
        /**
         * Users per request, and also the size below which a page counts as the last one.
         */
        private const val PAGE_SIZE = 20

        val tag: String = FollowListFragment::class.java.simpleName

        /**
         * The flag travels in the arguments, so it is there again when the fragment is recreated.
         */
        fun newInstance(isFans: Boolean): FollowListFragment {
            val fragment = FollowListFragment()
            val args = Bundle()
            args.putBoolean(KEY_IS_FANS, isFans)
            fragment.arguments = args
            return fragment
        }
    }
}
