/*
 * Shows the current room's online members in a swipe-to-refresh list and keeps that list in step
 * with room events. The RoomViewModel is fetched in onCreate, before onViewCreated uses it, and it
 * is scoped to the host activity. A full reload starts in refresh() and ends in refreshObserver,
 * which clears the spinner and the loading flag. Each room event instead passes the adapter's
 * current members to a view-model method and observes the returned LiveData with memberObserver.
 * The room-event observer is registered when the view is created and removed when it is destroyed.
 */
package com.galdanor.miyin.room.chat

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.velrovo.utilscore.util.CollectionUtils
import cn.velrovo.utilscore.widget.ToastUtils
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.room.ui.RoomViewModel
import com.galdanor.lib_business.room.vo.OnlineChatMember
import com.galdanor.lib_business.room.vo.RoomEvent
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.user.vo.User
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.base.ui.dialog.UserInfoDialog
import com.galdanor.miyin.room.adapter.OnlineMemberAdapter
import kotlinx.android.synthetic.main.fragment_room_online.*

class OnlineMembersFragment : BaseFragment(),
        OnlineMemberAdapter.OnMemberClickListener {

    // The instance comes from the activity's ViewModelProvider, so any component asking the same
    // activity gets this same RoomViewModel.
    private var viewModel: RoomViewModel? = null
    private var adapter: OnlineMemberAdapter? = null
    // True from refresh() until refreshObserver next receives a value; while it is true,
    // ROOM_MEMBER_IN events are dropped.
    private var loading: Boolean = false
    private var paused: Boolean = false

    // A null or empty result is ignored, so the adapter keeps showing its previous members instead
    // of being cleared.
    private val memberObserver = Observer<List<OnlineChatMember>> { list ->
        if (!CollectionUtils.isEmpty(list)) {
            adapter?.setMembers(list)
        }
    }

    // The refresh state ends on every emission, including empty ones, but the adapter is only
    // replaced when the list has entries.
    private val refreshObserver = Observer<List<OnlineChatMember>> { list ->
        swipe_refresh.isRefreshing = false
        loading = false
        if (!CollectionUtils.isEmpty(list)) {
            adapter?.setMembers(list)
        }
    }

    private val roomEventObserver = Observer<RoomEvent> { roomEvent ->
        if (roomEvent == null) return@Observer
        when (roomEvent.event) {
            RoomEvent.ENTER_ROOM -> refresh()
            RoomEvent.ROOM_MANAGER_ADD -> {
                // The adapter's current list is the input, and the LiveData returned for this
                // event is observed with this fragment as its lifecycle owner.
                viewModel?.setMemberType(roomEvent.account, false, adapter?.getMembers())?.observe(this@OnlineMembersFragment, memberObserver)
                // The toast appears only when the affected account is the signed-in user.
                if (RoomInfoCache.INSTANCE.isCurrentUser(roomEvent.account)) {
                    ToastUtils.showInfo(getString(R.string.set_room_manager))
                }
            }
            RoomEvent.ROOM_MANAGER_REMOVE -> {
                viewModel?.setMemberType(roomEvent.account, true, adapter?.getMembers())?.observe(this@OnlineMembersFragment, memberObserver)
                if (RoomInfoCache.INSTANCE.isCurrentUser(roomEvent.account)) {
                    ToastUtils.showInfo(getString(R.string.remove_room_manager))
                }
            }
            RoomEvent.ADD_BLACK_LIST, RoomEvent.KICK_OUT_ROOM -> {
                // Integer.MIN_VALUE is treated as having no queue position, so requestQueueOffer
                // is only called for a real position, and always before the member is removed from
                // the list.
                val queueIndex = RoomInfoCache.INSTANCE.getQueuePosition(roomEvent.account)
                if (queueIndex != Integer.MIN_VALUE) {
                    viewModel?.requestQueueOffer(queueIndex)
                }
                viewModel?.removeOnlineMember(roomEvent.account, adapter?.getMembers())?.observe(this@OnlineMembersFragment, memberObserver)
            }
            RoomEvent.KICK_DOWN_MIC -> {
                // The mic events share loadMembers: UP_MIC passes true, while DOWN_MIC and
                // KICK_DOWN_MIC pass false.
                loadMembers(roomEvent.account, false)
                if (RoomInfoCache.INSTANCE.isCurrentUser(roomEvent.account)) {
                    ToastUtils.showInfo(getString(R.string.kick_mic))
                }
            }
            RoomEvent.DOWN_MIC -> loadMembers(roomEvent.account, false)
            RoomEvent.UP_MIC -> loadMembers(roomEvent.account, true)
            RoomEvent.ROOM_MEMBER_IN -> {
                // Skip while a full refresh is in progress
                if (!loading) {
                    viewModel?.addOnlineMember(roomEvent.account, roomEvent.chatRoomMember, adapter?.getMembers(), true)?.observe(this@OnlineMembersFragment, memberObserver)
                }
            }
            RoomEvent.ROOM_MEMBER_EXIT -> {
                // Exits are applied even during a full refresh; only arrivals are gated by
                // loading.
                viewModel?.addOnlineMember(roomEvent.account, roomEvent.chatRoomMember, adapter?.getMembers(), false)?.observe(this@OnlineMembersFragment, memberObserver)
            }
        }
    }

    private fun refresh() {
        val roomId = RoomInfoCache.INSTANCE.room?.roomId
        // Without a room id nothing is requested, so the spinner is stopped here or it would keep
        // spinning.
        if (roomId == null) {
            swipe_refresh.isRefreshing = false
            return
        }
        loading = true
        viewModel?.setMemberMuteFlow(roomId)
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        paused = false
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity: FragmentActivity = requireActivity()
        val factory = UserViewModelFactory(activity)
        // Both the factory and the provider take the activity, not the fragment.
        viewModel = ViewModelProviders.of(activity, factory).get(RoomViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater?.inflate(R.layout.fragment_room_online, container, false)

    override fun onDestroyView() {
        viewModel?.getRoomEvents()?.removeObserver(roomEventObserver)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        swipe_refresh.setOnRefreshListener { refresh() }
        rv_online_list.layoutManager = LinearLayoutManager(activity)
        val requestManager = MiYinGlide.with(this)
        adapter = OnlineMemberAdapter(requestManager)
        rv_online_list.adapter = adapter
        adapter?.setOnMemberClickListener(this)
        // This LiveData feeds refreshObserver, which is the only place that ends a refresh.
        viewModel?.getOnlineMembers()?.observe(this, refreshObserver)
        // observeForever keeps delivering room events while the fragment is paused or stopped;
        // onDestroyView must remove it.
        viewModel?.getRoomEvents()?.observeForever(roomEventObserver)
    }

    override fun onMemberClick(onlineChatMember: OnlineChatMember) {

        var account: String? = onlineChatMember.chatRoomMember.account

        // Long accounts are shown shortened: first five characters plus everything from index 10
        if (onlineChatMember.chatRoomMember.account.length >= 15) {
            // For example, the 15-character account "abcdefghijklmno" becomes "abcde" + "klmno",
            // that is "abcdefklmno" with indices 5 to 9 dropped.
            account = onlineChatMember.chatRoomMember.account.substring(0, 5) + onlineChatMember.chatRoomMember.account.substring(10, onlineChatMember.chatRoomMember.account.length)
        }

        // The full account is parsed as the numeric id, with 0L when it is null, while the
        // possibly shortened form is passed as the display account.
        val user = User(onlineChatMember.chatRoomMember.account?.toLong() ?: 0L, onlineChatMember.chatRoomMember.nick, onlineChatMember.chatRoomMember.avatar, account)
        // The local user object is only passed for uids at or above the threshold
        UserInfoDialog.show(requireActivity(), onlineChatMember.uid, if ((onlineChatMember.uid
                        ?: 0L) < 330000000000000L) null else user)
    }

    private fun loadMembers(account: String?, isOpen: Boolean) {
        // The account is asserted non-null with !!, so a null account throws NullPointerException
        // before the view model is called.
        viewModel?.refreshOnlineList(account!!, adapter?.getMembers(), isOpen)?.observe(this, memberObserver)
    }

    companion object {

        private const val TAG = "i"

        /**
         * No arguments are needed, because the fragment reads its data from the shared view model
         * and RoomInfoCache.
         */
        fun newInstance(): OnlineMembersFragment = OnlineMembersFragment()
    }
}
