/*
 * Shows the room's contribution ranking in a vertical list, backed by a RoomViewModel shared with
 * the host activity. loadConsumeList fetches the list when the view model reports an ENTER_ROOM
 * event and on each pull to refresh; onViewCreated starts no fetch itself. An empty result and a
 * failure both hide the list and show the no-data text. Tapping a row opens that contributor's
 * user page.
 */
package com.galdanor.miyin.room.chat

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.velrovo.utilscore.util.CollectionUtils
import com.galdanor.lib_business.room.ui.RoomViewModel
import com.galdanor.lib_business.room.vo.RoomConsumeVo
import com.galdanor.lib_business.room.vo.RoomEvent
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.room.adapter.RoomConsumeAdapter
import kotlinx.android.synthetic.main.fragment_room_contribute.*

/**
 * 房间贡献榜
 *
 */
class RoomContributeFragment : BaseFragment() {

    companion object {

        private val TAG = "e"

        fun create():RoomContributeFragment{
            return RoomContributeFragment()
        }
    }

    private var viewModel: RoomViewModel? = null

    private var adapter: RoomConsumeAdapter? = null

    // Returns quietly if the view model or its LiveData is missing; otherwise it observes the
    // result under this fragment's lifecycle.
    private fun loadConsumeList() {
        if (viewModel == null) {
            return
        }

        val live = viewModel?.getConsumeList()
        if (live == null){
            return
        }

        live.observe(this, object : Observer<Resource<List<RoomConsumeVo>>> {
            override fun onChanged(resource: Resource<List<RoomConsumeVo>>?) {
                val status = resource?.status
                val data = resource?.data

                when (status) {
                    Status.SUCCESS -> {

                        // Each finished request stops the pull spinner; LOADING is ignored, so
                        // only a user pull shows the spinner.
                        swipe_refresh.isRefreshing = false

                        if (CollectionUtils.isEmpty(data)) {
                            tv_room_consume_no_data.visibility = View.VISIBLE
                            recycler_view.visibility = View.GONE
                        } else {
                            // Only non-empty data reaches the adapter; an empty result leaves the
                            // earlier rows in the adapter, hidden.
                            adapter?.setConsumes(data)
                            tv_room_consume_no_data.visibility = View.GONE
                            recycler_view.visibility = View.VISIBLE
                        }
                    }

                    Status.FAILED -> {
                        swipe_refresh.isRefreshing = false
                        tv_room_consume_no_data.visibility = View.VISIBLE
                        recycler_view.visibility = View.GONE
                    }
                    else -> {}
                }
            }
        })


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity through UserViewModelFactory, so fragments of the same activity
        // share one RoomViewModel and its room events.
        viewModel = ViewModelProviders.of(activity, UserViewModelFactory(activity)).get(RoomViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_room_contribute, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val glide = MiYinGlide.with(this)
        adapter = RoomConsumeAdapter(glide)
        recycler_view.layoutManager = LinearLayoutManager(activity)
        recycler_view.adapter = adapter

        adapter?.listener = object : RoomConsumeAdapter.RoomConsumeListener{
            override fun onConsumeClick(vo: RoomConsumeVo) {
                // Opens the user detail page for the contributor's ctrbUid.
                Router.openUserDetail(activity,vo?.ctrbUid)
            }
        }
        swipe_refresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadConsumeList()
            }
        })

        // Null events are ignored and only ENTER_ROOM starts a fetch, so the list first fills once
        // the room is entered.
        viewModel?.getRoomEvents()?.observe(this, object : Observer<RoomEvent> {

            override fun onChanged(event: RoomEvent?) {
                if (event == null) {
                    return
                }
                val eventType = event.event
                if (eventType == RoomEvent.ENTER_ROOM) {
                    loadConsumeList()
                }
            }
        })

    }




    override fun onDestroyView() {
        super.onDestroyView()
    }
}
