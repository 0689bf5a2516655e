/*
 * Shows a pull-to-refresh list of chat room members in one of two modes, and lets the user remove
 * a member after confirming. The mode is an integer that newInstance stores in the arguments and
 * onCreate reads back. It decides which RoomViewModel call loads the list and which call the
 * confirm dialog makes. List loads go to memberListObserver, which switches the status view and
 * fills the adapter. Single-member updates go to memberObserver, which shows a loading dialog and
 * then removes the matching member from the adapter's list in place.
 */
package com.galdanor.miyin.room.chat

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.velrovo.utilscore.util.CollectionUtils
import cn.velrovo.utilscore.widget.LoadingDialogBuilder
import com.galdanor.lib_business.room.ui.RoomViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.base.ui.decoration.DividerItemDecoration
import com.galdanor.miyin.base.ui.dialog.ConfirmDialog
import com.galdanor.miyin.room.activity.RoomMemberActivity
import com.galdanor.miyin.room.adapter.RoomMemberAdapter
import com.galdanor.miyin.room.listener.ResultCallback
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember
import kotlinx.android.synthetic.main.common_refresh_recycler_view.*
import java.util.concurrent.CopyOnWriteArrayList

class RoomMemberFragment : BaseFragment() {

    private var activityType: Int = 0

    private var adapter: RoomMemberAdapter? = null

    private var viewModel: RoomViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments!! throws if the fragment was built without arguments, so instances should come
        // from newInstance; a missing key falls back to 0.
        activityType = arguments!!.getInt("activity_type", 0)
        // The ViewModel is scoped to this fragment, so every observer below reads from one
        // instance.
        viewModel = ViewModelProviders.of(this, UserViewModelFactory(activity!!)).get(RoomViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.common_refresh_recycler_view, container, false)
        // The status container is looked up inside the inflated layout before the view is
        // returned.
        initStatusView(view?.findViewById(R.id.layout_status_view))
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recycler_view.layoutManager = LinearLayoutManager(activity)
        recycler_view.addItemDecoration(DividerItemDecoration())

        adapter = RoomMemberAdapter(MiYinGlide.with(this))
        recycler_view.adapter = adapter
        // An item's callback opens a confirm dialog, and activityType chooses both its message and
        // the action.
        adapter?.setListener(object : ResultCallback<ChatRoomMember> {
            override fun onResult(member: ChatRoomMember?) {
                // The member's nick fills the format argument of the chosen notice string.
                val string = getString(if (activityType == RoomMemberActivity.getTypeBlack()) R.string.remove_room_black_notice else R.string.remove_room_manager_notice, member?.nick)
                val dialog = ConfirmDialog.newInstance(string)
                dialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                    override fun onConfirm() {
                        if (activityType == RoomMemberActivity.getTypeBlack()) {
                            // In black mode, confirming calls setMemberMute with false, and
                            // memberObserver handles the result.
                            viewModel?.setMemberMute(member?.account?.toLong(), false)?.observe(this@RoomMemberFragment, memberObserver)
                        } else {
                            // Any other mode calls setMemberGag with false instead.
                            viewModel?.setMemberGag(member?.account?.toLong(), false)?.observe(this@RoomMemberFragment, memberObserver)
                        }
                        // dismissAllowingStateLoss avoids an IllegalStateException if the fragment
                        // state has already been saved.
                        dialog.dismissAllowingStateLoss()
                    }

                })
                dialog.show(childFragmentManager, ConfirmDialog.getDialogTag())
            }
        })

        // Pull-to-refresh reruns the same mode-specific load.
        swipe_refresh.setOnRefreshListener { loadMembers() }
        loadMembers()
    }

    private fun loadMembers() {
        // Manager mode uses getMicMembers and black mode uses reloadMicMembers, both with 500. Any
        // other activityType loads nothing.
        if (activityType == RoomMemberActivity.getTypeManager()) {
            viewModel?.getMicMembers(500)?.observe(this, memberListObserver)
        } else if (activityType == RoomMemberActivity.getTypeBlack()) {
            viewModel?.reloadMicMembers(500)?.observe(this, memberListObserver)
        }
    }

    private val memberListObserver = Observer<Resource<List<ChatRoomMember>>> {
        when (it?.status) {
            Status.LOADING -> {
                // During a pull refresh the spinner already shows progress, so the status view is
                // hidden only for other loads.
                if (!swipe_refresh.isRefreshing) {
                    hideStatus()
                }
            }
            Status.SUCCESS -> {
                swipe_refresh.isRefreshing = false
                // Null or empty data shows the empty state and leaves the adapter's previous
                // members untouched.
                val empty = CollectionUtils.isEmpty(it.data)
                if (empty) {
                    showEmpty()
                } else {
                    showContent()
                    // The adapter keeps this list reference, which memberObserver later edits
                    // directly.
                    adapter?.members = it.data
                    adapter?.notifyDataSetChanged()
                }
            }
            Status.FAILED -> {
                // On failure the spinner stops and whatever the adapter already holds is shown.
                swipe_refresh.isRefreshing = false
                showContent()
            }
            else -> {}
        }
    }

    private val memberObserver = Observer<Resource<ChatRoomMember>> {
        when (it?.status) {
            Status.LOADING -> {
                // The non-dismissible dialog stays up until SUCCESS or FAILED dismisses it.
                LoadingDialogBuilder.showLoading(activity)
                        .setDismissible(false)
                        .setMessage(getString(R.string.requesting))
                        .show()
            }
            Status.SUCCESS -> {
                LoadingDialogBuilder.showLoading(activity).dismiss()
                showSuccessRes(R.string.success)
                val list = adapter?.members
                if (CollectionUtils.isEmpty(list)) {
                    showEmpty()
                } else if (list is CopyOnWriteArrayList) {
                    // Drop the member whose account matches the one just updated
                    var index = -1
                    val size = list.size
                    // Example: accounts ["a", null, "c"] with an updated account of "c" skip the
                    // null and give index 2. Only the first match is recorded.
                    for (i in 0 until size) {
                        val account = list[i].account ?: continue
                        if (account == it.data?.account) {
                            index = i
                            break
                        }
                    }

                    // If no account matches, index stays -1, nothing is removed, and the adapter
                    // is still notified.
                    if (index >= 0) {
                        list.removeAt(index)
                    }

                    // Removing the last member switches the view to the empty state.
                    if (CollectionUtils.isEmpty(list)) {
                        showEmpty()
                    } else {
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            Status.FAILED -> {
                LoadingDialogBuilder.showLoading(activity).dismiss()
                showToastRes(R.string.fail)
            }
            else -> {}
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Exposes the private TAG through a read-only property.
         */
        val tag: String
            get() = TAG

        private val TAG = "g"

        /**
         * Stores the type under "activity_type", the same key onCreate reads.
         */
        fun newInstance(activityType: Int): RoomMemberFragment {
            val fragment = RoomMemberFragment()
            val args = Bundle()
            args.putInt("activity_type", activityType)
            fragment.arguments = args
            return fragment
        }
    }


}
