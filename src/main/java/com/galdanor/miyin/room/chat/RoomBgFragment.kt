/*
 * Shows a paged three-column grid of room backgrounds and lets the user set one as the current
 * room's background. Every page from RoomViewModel.getRoomBackgrounds goes through the shared
 * bgObserver, which appends to or replaces the adapter data and advances `page`. Refresh,
 * load-more and retry differ only in how they reset `page` and `firstLoad` before loading. The
 * item matching the cached room's backId is pre-checked and held in `selectedBg`, which grid
 * selection also updates. Saving goes through saveBackground, called either from the settings
 * button or with a uid returned by the detail activity.
 */
package com.galdanor.miyin.room.chat

import android.arch.lifecycle.Observer
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.velrovo.utilscore.util.CollectionUtils
import cn.velrovo.utilscore.util.DisplayUtils
import cn.velrovo.utilscore.log.LogUtils
import cn.velrovo.utilscore.widget.LoadingDialogBuilder
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.room.ui.RoomViewModel
import com.galdanor.lib_business.room.vo.RoomBgVo
import com.galdanor.lib_business.vo.PageBody
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.base.ui.BaseRecyclerAdapter
import com.galdanor.miyin.room.activity.RoomBgDetailActivity
import com.galdanor.miyin.room.adapter.RoomBgAdapter
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.fragment_room_bg.*

/**
 * 房间背景选择
 *
 */
class RoomBgFragment : BaseFragment() {


    private lateinit var roomViewModel: RoomViewModel

    private lateinit var roomBgAdapter: RoomBgAdapter

    // Background the settings button will save; it is set to the one matching the room's current
    // backId when a page loads, then follows grid selections.
    private var selectedBg: RoomBgVo? = null

    // Next page number to request; it is reset to 1 on refresh or retry and advanced only after a
    // non-empty successful page.
    private var page = 1

    // Stays true only until the user first pulls to refresh or load more; while it is true, a
    // LOADING result calls showLoading.
    private var firstLoad = true


    companion object {

        private val TAG = RoomBgFragment::class.java.simpleName

        fun getTag(): String {
            return TAG
        }

        fun create(): RoomBgFragment {
            return RoomBgFragment()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        roomViewModel = getViewModel(RoomViewModel::class.java)
    }


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater?.inflate(R.layout.fragment_room_bg, container, false)
        initStatusView(rootView?.findViewById(R.id.recycler_view))

        return rootView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //3列
        val space = DisplayUtils.dp2px(activity, 8f)

        val recyclerView = recycler_view

        // The 3 here must match the span count given to GridSpacingDecoration, or the insets are
        // worked out for the wrong column.
        recyclerView.layoutManager = GridLayoutManager(activity, 3)
        recycler_view.addItemDecoration(GridSpacingDecoration(3, space))
        val glide = MiYinGlide.with(this)
        roomBgAdapter = RoomBgAdapter(glide)
        recycler_view.adapter = roomBgAdapter


        swipe_refresh.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout?) {
                // A pull refresh restarts at page 1 without the full loading view.
                firstLoad = false
                page = 1
                loadBackgrounds()
            }
        })


        swipe_refresh.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout?) {
                firstLoad = false
                loadBackgrounds()
            }
        })

        // The first load runs while firstLoad is still true, so its LOADING state calls
        // showLoading.
        loadBackgrounds()

        btn_room_bg_setting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (selectedBg != null) {
                    // Choosing the background the room already has only shows a toast and sends no
                    // request.
                    if (selectedBg?.id == RoomInfoCache.INSTANCE.room?.backId) {
                        showToastRes(R.string.no_update)
                        return
                    }
                    // Parameters for the statistics event; a missing id or resType is sent as
                    // "unknow".
                    val map = HashMap<String, String>(2)
                    map["resId"] = selectedBg?.id?.toString() ?: "unknow"
                    map["resType"] = selectedBg?.resType?.toString() ?: "unknow"
                    StatService.onEvent(activity, "page_room_bg_set", "page_room_bg_set", 1, map)
                    saveBackground(selectedBg?.id)
                }
            }
        })


        // Two listener types go to overloaded setOnItemClickListener calls: this one tracks the
        // selected item, and the next opens the detail screen with the full adapter list and the
        // tapped position.
        roomBgAdapter.setOnItemClickListener(object : RoomBgAdapter.RoomBgSelectListener {
            override fun onRoomBgSelected(vo: RoomBgVo) {
                selectedBg = vo
            }
        })

        roomBgAdapter.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener<RoomBgVo> {
            override fun onItemClick(item: RoomBgVo?, position: Int) {
                RoomBgDetailActivity.start(activity, roomBgAdapter.getData(), position)
            }
        })

    }


    private fun saveBackground(backgroundId: Int?) {
        // Observes getRoomPayConfig for the cached room's uid and the chosen background id; if no
        // room is cached, the uid passed is null.
        roomViewModel.getRoomPayConfig(RoomInfoCache.INSTANCE.room?.uid, backgroundId).observe(this, object : Observer<Resource<Int>> {
            override fun onChanged(resource: Resource<Int>?) {
                when (resource?.status) {

                    Status.LOADING -> {
                        // A loading dialog the user cannot dismiss covers the request; the SUCCESS
                        // and FAILED branches both dismiss it.
                        LoadingDialogBuilder.showLoading(activity).setMessage(getString(R.string.requesting)).setDismissible(false).show()
                    }

                    Status.SUCCESS -> {
                        LoadingDialogBuilder.showLoading(activity).dismiss()
                        showSuccessRes(R.string.success)
                    }

                    Status.FAILED -> {
                        LoadingDialogBuilder.showLoading(activity).dismiss()
                        val throwable = resource?.throwable
                        // A throwable with code 0 shows the generic failure text; any other code,
                        // or a null throwable, goes to showError with the throwable's message.
                        if (throwable != null && throwable.code == 0) {
                            showErrorRes(R.string.fail)
                        } else {
                            showError(throwable?.message)
                        }
                    }
                    else -> {}

                }

            }

        })
    }

    private fun loadBackgrounds() {
        // Requests the current page, and every call feeds its results into the same bgObserver.
        roomViewModel.getRoomBackgrounds(PageBody(page)).observe(this, bgObserver)
    }

    private val bgObserver = object : Observer<Resource<List<RoomBgVo>>> {
        override fun onChanged(resource: Resource<List<RoomBgVo>>?) {
            val status = resource?.status
            val data = resource?.data
            val pageNumber = resource?.page

            when (status) {

                Status.LOADING -> {
                    if (firstLoad)
                        showLoading()
                }

                Status.SUCCESS -> {
                    LogUtils.logDebug("回调数据：$data --- $pageNumber")
                    if (CollectionUtils.isEmpty(data)) {
                        // An empty result on any page but 1, or with no page number, ends
                        // load-more with no more data; an empty first page shows the empty view
                        // instead.
                        if (pageNumber == null || pageNumber != 1) {
                            swipe_refresh.finishLoadMoreWithNoMoreData()
                        } else {
                            swipe_refresh.finishRefresh()
                            showEmpty()
                        }
                    } else {
                        val backId = RoomInfoCache.INSTANCE.room?.backId

                        // Checks only the item whose id equals the cached room's backId and makes
                        // it the current selection, so the settings button defaults to it.
                        data?.forEach {
                            it.isChecked = backId != null && backId == it.id
                            if (backId != null && backId == it.id){
                                selectedBg = it
                            }
                        }

                        // Pages other than 1 are appended; page 1 replaces the list and clears any
                        // no-more-data flag left by an earlier empty page.
                        if (pageNumber == null || pageNumber != 1) {
                            swipe_refresh.finishLoadMore()
                            roomBgAdapter.addData(data)
                        } else {

                            swipe_refresh.finishRefresh()
                            swipe_refresh.setNoMoreData(false)

                            showContent()

                            roomBgAdapter.setData(data)
                        }

                        // Advancing only here means an empty or failed page is asked for again at
                        // the same number. For example, a refresh sets page to 1, a successful
                        // page 1 makes it 2, and the next load-more asks for page 2.
                        page++
                    }

                }

                Status.FAILED -> {
                    // A failed load-more only stops the footer; a failed first page also shows the
                    // no-network view.
                    if (pageNumber == null || pageNumber != 1) {
                        swipe_refresh.finishLoadMore()
                    } else {
                        swipe_refresh.finishRefresh()
                        showNoNetwork()
                    }
                }
                else -> {}
            }
        }
    }

    // Starts over from page 1 and brings back the full loading view.
    override fun onRetry() {
        super.onRetry()
        firstLoad = true
        page = 1
        loadBackgrounds()
    }


    // Only finishes the host activity.
    fun checkStatusViewInitialized() {
        activity.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on the detail screen's request and result codes when data is present; a
        // missing uid extra reads as -1 and is ignored.
        if (requestCode == RoomBgDetailActivity.getRequestCode() && resultCode == RoomBgDetailActivity.getResultCode() && data != null) {
            val uid = data.getIntExtra("uid", -1)
            if (uid != -1) {
                if (RoomInfoCache.INSTANCE.room?.backId == uid) {
                    showToastRes(R.string.no_update)
                    return
                }
                // Checks only the item whose id matches the returned uid, then redraws the whole
                // grid before saving.
                roomBgAdapter.getData().forEach {
                    it.isChecked = it.id == uid
                }

                roomBgAdapter.notifyDataSetChanged()
                saveBackground(uid)

            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
