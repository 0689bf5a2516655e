/*
 * Drives the voice chat room screen: it shows the seat (mic) grid, the message stream, gift and
 * face animations and the bottom action buttons. Room, gift and face events arrive as RoomEvent
 * values and all go through one shared observer, which refreshes seats, toggles the mic and music
 * buttons and starts animations. Buttons and seat taps call the room, gift, face, music and share
 * view models, and each result is observed before the affected seats are redrawn. Mic and speaker
 * state is read from AgoraManager and the room caches rather than stored here. Events are only
 * handled between onViewCreated and onDestroyView, because every handler needs the inflated view.
 */
package com.galdanor.miyin.room.chat

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageView
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import cn.velrovo.utilscore.util.DisplayUtils
import cn.velrovo.utilscore.log.LogUtils
import cn.velrovo.utilscore.widget.BlankDrawable
import cn.velrovo.utilscore.widget.ToastUtils
import com.baidu.mobstat.StatService
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.galdanor.lib_business.activity.ActivityViewModel
import com.galdanor.lib_business.activity.vo.ActivityVo
import com.galdanor.lib_business.agora.AgoraManager
import com.galdanor.lib_business.face.FaceManager
import com.galdanor.lib_business.face.FaceViewModel
import com.galdanor.lib_business.gift.GiftViewModel
import com.galdanor.lib_business.im.api.ChatRoomManager
import com.galdanor.lib_business.music.MusicViewModel
import com.galdanor.lib_business.other.ShareViewModel
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.room.ui.RoomViewModel
import com.galdanor.lib_business.room.vo.EnterRoomStatus
import com.galdanor.lib_business.room.vo.RoomEvent
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import com.galdanor.lib_common.common.ServiceResult
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.base.ui.dialog.ConfirmDialog
import com.galdanor.miyin.base.ui.dialog.UserInfoDialog
import com.galdanor.miyin.room.activity.ChatRoomActivity
import com.galdanor.miyin.room.dialog.FaceDialog
import com.galdanor.miyin.room.dialog.GiftBottomSheetFragment
import com.galdanor.miyin.room.dialog.MusicBottomSheetFragment
import com.galdanor.miyin.room.dialog.MusicTunerSheetFragment
import com.galdanor.miyin.room.widget.AnimManager
import com.galdanor.miyin.room.widget.RoomAnimationView
import com.galdanor.miyin.room.widget.RoomHaloView
import com.galdanor.miyin.room.widget.RoomMicView
import com.galdanor.miyin.room.widget.RoomScreenView
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember

/**
 * Implements View.OnClickListener itself, so every bottom button and the activity and music icons
 * send their clicks to the single onClick dispatch below.
 */
class ChatRoomFragment : BaseFragment(), View.OnClickListener {


    /**
     * These four are filled in onCreate from the host activity's scope, so they are shared with
     * the activity and any other fragment of it, and they stay null until onCreate runs.
     */
    private var userViewModel: UserViewModel? = null
    private var roomViewModel: RoomViewModel? = null
    private var giftViewModel: GiftViewModel? = null
    private var faceViewModel: FaceViewModel? = null
    /**
     * Set in onCreate through the base class helpers; these lateinit fields throw if they are read
     * before onCreate.
     */
    private lateinit var shareViewModel: ShareViewModel
    private lateinit var activityViewModel: ActivityViewModel
    private lateinit var musicViewModel: MusicViewModel

    /**
     * Copied from the "uid" argument that newInstance puts in the bundle.
     */
    private var uid: Long = 0

    /**
     * Shared by the room, gift and face event streams, so one when-dispatch serves all three; most
     * branches call getView()!! and therefore assume the view still exists when an event arrives.
     */
    private val roomEventObserver = Observer<RoomEvent> {

        val status = it?.event
        when (status) {
            RoomEvent.UP_MIC -> {
                // Every seat is redrawn, because someone else's move also changes the grid.
                getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).refreshMics()
                // The mic button and the music icon only change when the event is about this
                // device's user.
                if (RoomInfoCache.INSTANCE.isCurrentUser(it.account)) {//检查当前用户的状态
                    getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_mic).visibility = View.VISIBLE
                    getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_music).setImageResource(R.mipmap.ic_room_music)

                    // Sets the mic and speaker icons to the current AgoraManager state.
                    refreshMicButtons()
                }
            }

            RoomEvent.DOWN_MIC -> {
                getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).refreshMics()
                if (RoomInfoCache.INSTANCE.isCurrentUser(it.account)) {//检查当前用户的状态
                    // INVISIBLE keeps the button's space in the bottom bar, so the other buttons
                    // don't move.
                    getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_mic).visibility = View.INVISIBLE
                    // Music needs an open seat, so it is stopped as soon as the user leaves the
                    // mic, and the icon goes back to the add state.
                    musicViewModel.stopMusic()
                    getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_music).setImageResource(R.mipmap.ic_room_music_add)
                }
            }

            // Only shows a notice and stops music; the seat grid is not redrawn in this branch.
            RoomEvent.DOWN_CROWDED_MIC -> {//批量下麦

                if (RoomInfoCache.INSTANCE.isCurrentUser(it.account)) {//检查当前用户的状态
                    showToastRes(R.string.down_crowded_mic)
                    musicViewModel.stopMusic()
                    getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_music).setImageResource(R.mipmap.ic_room_music_add)
                }

            }

            // These event codes and ADD_BLACK_LIST are handled the same way: when the current user
            // is the one affected, music is stopped and the music icon is reset to its add state.
            4,
            20,
            2,
            RoomEvent.ADD_BLACK_LIST -> {
                if (RoomInfoCache.INSTANCE.isCurrentUser(it.account)) {
                    musicViewModel.stopMusic()
                    getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_music).setImageResource(R.mipmap.ic_room_music_add)
                }
            }
            RoomEvent.ENTER_ROOM -> {
                // Reads the owner's details from the room cache, while ROOM_INFO_UPDATE below
                // takes them from the event itself.
                val roomVo = RoomInfoCache.INSTANCE.room
                getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).setOwner(roomVo?.avatar, roomVo?.nick, roomVo?.roomDesc, R.drawable.ic_default_img)
            }
            RoomEvent.ROOM_MY_MIC_CLOSE -> refreshMicButtons()
            RoomEvent.RTC_ENGINE_NETWORK_BAD -> showErrorRes(R.string.net_bad)
            RoomEvent.RTC_ENGINE_NETWORK_CLOSE -> {
                showErrorRes(R.string.net_work_close)
            }
            RoomEvent.MIC_QUEUE_STATE_CHANGE -> {
                // Redraws only the single seat named by micPosition.
                getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).refreshMic(it.micPosition)
            }
            RoomEvent.ROOM_INFO_UPDATE -> {
                val roomInfo = it.roomInfo
                getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).setOwner(roomInfo?.avatar, roomInfo?.nick, roomInfo?.roomDesc, R.drawable.ic_default_img)
            }
            RoomEvent.INVITE_UP_MIC -> {
                // Leaves audience mode before joining the seat, so the user is not muted by
                // default once the invite succeeds.
                AgoraManager.sInstance.setAudienceMode(false)
                // The invite's account is turned into the uid that applyForMic takes; the result
                // LiveData gives true on success.
                val micMemberObserver = roomViewModel?.applyForMic(it.micPosition, it.account?.toLong())
                micMemberObserver?.observe(this@ChatRoomFragment, Observer {
                    if (it == true) {

                        getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_music).setImageResource(R.mipmap.ic_room_music)

                        getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).refreshMics()

                        refreshMicButtons()
                        val string = getString(R.string.invite_up_mic_by_member_notice)
                        // A single confirm-only notice that cannot be dismissed by tapping
                        // outside; confirming just closes it.
                        val dialog = ConfirmDialog.newInstance(string, cancelOnTouchOutside = false)
                        dialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                            override fun onConfirm() {
                                dialog.dismissAllowingStateLoss()
                            }
                        })
                        dialog.show(childFragmentManager, ConfirmDialog.getDialogTag())
                    }
                })

            }
            RoomEvent.RECEIVE_MSG -> getView()!!.findViewById<RoomScreenView>(R.id.room_screen).addMessage(it.chatRoomMessage)
            RoomEvent.RECEIVE_ONE_GIFT -> {
                // Animations are dropped while paused, because the room stream uses observeForever
                // and keeps delivering events in the background.
                if (paused) {
                    return@Observer
                }
                val oneResult = it.giftOneResultVo
                // Magic gifts are drawn with their animation file and the isCenter flag; other
                // gifts are drawn with icon and count, and the last argument is true when the gift
                // has no animation file.
                if (oneResult.isMagic) {
                    AnimManager.sInstance.drawLine(getView()!!.findViewById<RoomAnimationView>(R.id.rav_anim) as AnimManager.LineView,
                            getView()!!.findViewById<RoomMicView>(R.id.room_mic_view) as AnimManager.PointProvider,
                            oneResult.uid,
                            oneResult.targetUid,
                            oneResult.giftSvga,
                            oneResult.isCenter)
                } else {
                    AnimManager.sInstance.drawLineStyled(getView()!!.findViewById<RoomAnimationView>(R.id.rav_anim) as AnimManager.LineView,
                            getView()!!.findViewById<RoomMicView>(R.id.room_mic_view) as AnimManager.PointProvider,
                            oneResult.uid,
                            oneResult.targetUid,
                            oneResult.giftIcon,
                            oneResult.giftNum,
                            TextUtils.isEmpty(oneResult.giftSvga))
                }
            }
            RoomEvent.RECEIVE_MULTI_GIFT -> {
                if (paused) {
                    return@Observer
                }
                // Same split as the single gift branch, but one sender is drawn toward several
                // target uids.
                val mulResult = it.giftMulResultVo
                if (mulResult.isMagic) {
                    AnimManager.sInstance.drawLines(getView()!!.findViewById<RoomAnimationView>(R.id.rav_anim) as AnimManager.LineView,
                            getView()!!.findViewById<RoomMicView>(R.id.room_mic_view) as AnimManager.PointProvider,
                            mulResult.uid,
                            mulResult.targetUids,
                            mulResult.giftSvga,
                            mulResult.isCenter)
                } else {
                    AnimManager.sInstance.drawLinesStyled(getView()!!.findViewById<RoomAnimationView>(R.id.rav_anim) as AnimManager.LineView,
                            getView()!!.findViewById<RoomMicView>(R.id.room_mic_view) as AnimManager.PointProvider,
                            mulResult.uid,
                            mulResult.targetUids,
                            mulResult.giftIcon,
                            mulResult.giftNum,
                            TextUtils.isEmpty(mulResult.giftSvga))
                }

            }
            RoomEvent.RECEIVE_FACE -> {
                if (paused) {
                    return@Observer
                }
                val faceResult = it.faceResultVo
                val faceId = faceResult.faceId
                val faces = FaceManager.getInstance().faces
                // Looks up the face definition by id; faceVo stays null if the list is null or has
                // no match, and it is passed on as it is.
                val faceVo = faces?.firstOrNull { it.id == faceId }

                AnimManager.sInstance.drawFace(getView()!!.findViewById<RoomAnimationView>(R.id.rav_anim) as AnimManager.FaceView,
                        getView()!!.findViewById<RoomMicView>(R.id.room_mic_view) as AnimManager.PointProvider,
                        it.faceResultVo.uid, faceResult, faceVo)
            }
            RoomEvent.SPEAK_STATE_CHANGE -> {
                //上麦人说话
                AnimManager.sInstance.drawHalos(getView()!!.findViewById<RoomHaloView>(R.id.rhv_halo) as AnimManager.HaloView,
                        getView()!!.findViewById<RoomMicView>(R.id.room_mic_view) as AnimManager.PointProvider,
                        getView()!!.findViewById<RoomMicView>(R.id.room_mic_view) as AnimManager.SizeProvider, it.micPositionList)
            }

            RoomEvent.ROOM_CHAT_RECONNECTION -> {
                // After the chat connection comes back, the member in roomQueueInfo is taken off
                // the mic, and the grid is redrawn only when that reports true.
                val observer = roomViewModel?.removeMemberFromMic(it.roomQueueInfo)
                observer?.observe(this@ChatRoomFragment, Observer {
                    if (it == true) {
                        getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).refreshMics()
                    }
                })

            }
        }

    }

    /**
     * Handles the room activity banner; loading and other statuses leave it as it is.
     */
    private val activityObserver = Observer<Resource<ActivityVo>> {
        when (it?.status) {
            Status.SUCCESS -> {
                // Kept so that a later tap on the banner can open activityVo.link.
                activityVo = it.data
                // The banner needs both an image and a link; if either is empty it is hidden, so a
                // tap can never open an empty link.
                if (TextUtils.isEmpty(it.data?.pict) || TextUtils.isEmpty(it.data?.link)) {
                    getView()!!.findViewById<ImageView>(R.id.iv_room_activity).visibility = View.GONE
                } else {
                    getView()!!.findViewById<ImageView>(R.id.iv_room_activity).visibility = View.VISIBLE
                    // The image is loaded with a circular crop into the banner view.
                    MiYinGlide.with(this@ChatRoomFragment).load(it.data?.pict)
                            .transform(CircleCrop())
                            .into(getView()!!.findViewById<ImageView>(R.id.iv_room_activity))
                }

            }
            Status.FAILED -> {
                getView()!!.findViewById<ImageView>(R.id.iv_room_activity).visibility = View.GONE
            }
            else -> {}
        }
    }




    /**
     * Cleared before super.onResume and set after super.onPause, so it is false for the whole
     * resumed period and gift and face animations run only then.
     */
    private var paused: Boolean = false

    override fun onResume() {
        paused = false
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    companion object {
        private val TAG = ChatRoomFragment::class.java.simpleName
        /**
         * The only constructor path that sets the "uid" argument, which onCreate reads with
         * arguments!!.
         */
        fun newInstance(uid: Long): ChatRoomFragment {
            val chatRoomFragment = ChatRoomFragment()
            val bundle = Bundle()
            bundle.putLong("uid", uid)
            chatRoomFragment.arguments = bundle
            return chatRoomFragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory is given the activity, and the view models are stored in the activity's
        // store, so reopening the fragment reuses the same instances and their LiveData.
        roomViewModel = ViewModelProviders.of(activity, UserViewModelFactory(activity)).get(RoomViewModel::class.java)
        userViewModel = ViewModelProviders.of(activity, UserViewModelFactory(activity)).get(UserViewModel::class.java)
        giftViewModel = ViewModelProviders.of(activity, UserViewModelFactory(activity)).get(GiftViewModel::class.java)
        faceViewModel = ViewModelProviders.of(activity, UserViewModelFactory(activity)).get(FaceViewModel::class.java)
        shareViewModel = getActivityViewModel(ShareViewModel::class.java)
        activityViewModel = getViewModel(ActivityViewModel::class.java)
        musicViewModel = getViewModel(MusicViewModel::class.java)
        // Throws if the fragment was created without arguments, so it has to be built through
        // newInstance.
        uid = arguments!!.getLong("uid")
    }


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_chatroom, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The input panel starts hidden and is only shown from the message button or by the
        // keyboard layout listener.
        hideInputPanel()
        bindClickListeners()
        observeEnterRoomStatus()
        // Registered with observeForever, so room events keep arriving while the fragment is
        // paused or stopped. The matching removal is in onDestroyView, because a forever observer
        // is never detached by the lifecycle.
        roomViewModel?.getRoomEvents()?.observeForever(roomEventObserver)
        // The gift and face streams are bound to the fragment lifecycle, so unlike the room stream
        // they stop on their own when it is destroyed.
        giftViewModel!!.getRoomEvents().observe(this@ChatRoomFragment, roomEventObserver)
        faceViewModel!!.getRoomEvents()?.observe(this@ChatRoomFragment, roomEventObserver as Observer<RoomEvent?>)
        // A nonzero value opens the gift sheet with that id as giftUid, and the value is then set
        // back to 0, so a later re-delivery of the LiveData (for example after the view is
        // recreated) does not open it again.
        roomViewModel?.getCurrentRoomId()?.observe(this@ChatRoomFragment, Observer<Long> {
            if (it == null || it != 0L) {
                showGiftDialog(it!!)
                roomViewModel?.getCurrentRoomId()?.setValue(0L)
            }
        })
        subscribeShareResult()
        activityViewModel.getRoomActivity().observe(this@ChatRoomFragment, activityObserver)
        // The activity and music icons are bound here rather than in bindClickListeners, but both
        // still go to onClick.
        getView()!!.findViewById<ImageView>(R.id.iv_room_activity).setOnClickListener(this)
        getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_music).setOnClickListener(this)
    }

    private fun subscribeShareResult() {
        // The codes are mapped to toasts: 200 means success, 400 failure and 300 cancel, and any
        // other status is ignored.
        shareViewModel.shareResult.observe(this@ChatRoomFragment, Observer<ShareViewModel.ShareResponse> {
            when (it?.status) {
                200 -> {
                    ToastUtils.showSuccess(getString(R.string.share_success))
                    // A notice message is only sent when the share result has both a target id and
                    // a non-empty nick.
                    if (!(it.targetId == null || TextUtils.isEmpty(it.targetNick))) {
                        roomViewModel?.sendNoticeMessage(it.targetId!!, it.targetNick!!)
                    }
                }
                400 -> ToastUtils.showError(getString(R.string.share_fail))
                300 -> ToastUtils.showInfo(getString(R.string.share_cancel))
            }
        })
    }

    /**
     * Null until the first successful activity result, and after that it holds the most recent
     * one.
     */
    private var activityVo: ActivityVo? = null
    private fun observeEnterRoomStatus() {
        roomViewModel?.getEnterRoomStatus()?.observe(this@ChatRoomFragment, Observer<EnterRoomStatus> {
            when (it) {
                // Both success states lead to the same full refresh of edit visibility, seats and
                // the current user's buttons.
                EnterRoomStatus.SUCCESS_TO_UPDATE_MIC_MEMBER,
                EnterRoomStatus.SUCCESS -> {

                    getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).refreshEditVisibility()
                    getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).refreshMics()
                    this@ChatRoomFragment.refreshMicViewState()
                }
                else -> {}
            }
        })
    }

    /**
     * The owner and a user on a seat both get the visible mic button and the play music icon, and
     * everyone else gets a hidden mic button and the add music icon; for example, a listener with
     * no seat sees the add icon.
     */
    private fun refreshMicViewState() {
        if (RoomInfoCache.INSTANCE.isRoomOwnerId(UserInfoCache.instance.currentUid)) {
            getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_mic).visibility = View.VISIBLE
            getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_music).setImageResource(R.mipmap.ic_room_music)
            refreshMicButtons()
        } else if (RoomInfoCache.INSTANCE.isOnMicId(UserInfoCache.instance.currentUid)) {
            getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_mic).visibility = View.VISIBLE
            getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_music).setImageResource(R.mipmap.ic_room_music)
            refreshMicButtons()
        } else {
            getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_mic).visibility = View.INVISIBLE
            getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_music).setImageResource(R.mipmap.ic_room_music_add)
        }
    }

    private fun hideInputPanel() {
        // Needs the view, so it can only be called from onViewCreated or later.
        getView()!!.findViewById<RelativeLayout>(R.id.rl_input_panel).visibility = View.GONE
    }

    private fun hideSoftInput(token: IBinder): Boolean {
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Returns what InputMethodManager reports, which is whether the keyboard was actually
        // hidden.
        return imm.hideSoftInputFromWindow(token, 0)
    }

    /**
     * Shows the keyboard only when the edit text gets focus, then adds a touch interceptor and a
     * layout listener that together follow the keyboard opening and closing.
     */
    private fun showInputPanel() {
        if (getView()!!.findViewById<EditText>(R.id.et_room_chat_msg).requestFocus()) {
            val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(getView()!!.findViewById<EditText>(R.id.et_room_chat_msg), InputMethodManager.SHOW_IMPLICIT)

            // While this listener is installed, every touch on the message area is consumed: a
            // first ACTION_DOWN with the panel showing clears focus and hides the keyboard, and a
            // later ACTION_UP puts back a pass-through listener and hides the panel.
            getView()!!.findViewById<RelativeLayout>(R.id.rl_room_chat_msg)?.setOnTouchListener { v, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN && getView()!!.findViewById<RelativeLayout>(R.id.rl_input_panel).visibility != View.GONE) {
                    getView()!!.findViewById<EditText>(R.id.et_room_chat_msg).clearFocus()
                    hideSoftInput(getView()!!.findViewById<EditText>(R.id.et_room_chat_msg).windowToken)
                    true
                } else {
                    if (event.actionMasked == MotionEvent.ACTION_UP) {
                        getView()!!.findViewById<RelativeLayout>(R.id.rl_room_chat_msg)?.setOnTouchListener { v, event -> false }
                        getView()!!.findViewById<RelativeLayout>(R.id.rl_input_panel).visibility = View.GONE
                    }
                    true
                }
            }
            // Uses changes in the message area's bottom edge to detect the keyboard; oldBottom 0
            // is the first layout and is skipped, and only changes larger than 200 px are acted
            // on.
            getView()!!.findViewById<RelativeLayout>(R.id.rl_room_chat_msg).addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (oldBottom != 0 && bottom != oldBottom) {
                    // Shrinking means the keyboard opened, for example bottom 1800 to 1000 gives
                    // 1000 + 200 < 1800, and while the edit text has focus the bottom buttons and
                    // the banner give way to the input panel.
                    if (bottom + 200 < oldBottom && getView()!!.findViewById<EditText>(R.id.et_room_chat_msg).isFocused) {
                        getView()!!.findViewById<RelativeLayout>(R.id.rl_bottom_btn_panel).visibility = View.GONE
                        getView()!!.findViewById<ImageView>(R.id.iv_room_activity).visibility = View.GONE
                        getView()!!.findViewById<RelativeLayout>(R.id.rl_input_panel).visibility = View.VISIBLE
                    } else if (oldBottom + 200 < bottom) {
                        getView()!!.findViewById<RelativeLayout>(R.id.rl_room_chat_msg)?.setOnTouchListener { v, event -> false }
                        getView()!!.findViewById<RelativeLayout>(R.id.rl_input_panel).visibility = View.GONE
                        getView()!!.findViewById<ImageView>(R.id.iv_room_activity).visibility = View.VISIBLE
                        getView()!!.findViewById<RelativeLayout>(R.id.rl_bottom_btn_panel).visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun bindClickListeners() {
        getView()!!.findViewById<TextView>(R.id.tv_contribute).setOnClickListener(this)
        getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_message).setOnClickListener(this)
        getView()!!.findViewById<AppCompatButton>(R.id.btn_room_chat_msg_send).setOnClickListener(this)
        getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_mic).setOnClickListener(this)
        getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_sound).setOnClickListener(this)
        getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_emoji).setOnClickListener(this)
        getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_gift).setOnClickListener(this)


        // Seat taps are routed by whether the seat is empty, by who tapped and by whose seat it
        // is; position -1 stands for the owner's seat.
        getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).setOnAvatarClickListener(object : RoomMicView.OnAvatarClickListener {

            override fun onAvatarClick(view: ImageView?, chatRoomMember: ChatRoomMember?, position: Int) {
                if (chatRoomMember == null) {
                    if (position == -1) {//弹出个人资料卡
                        UserInfoDialog.show(activity, RoomInfoCache.INSTANCE.room?.uid)
                        return
                    } else {
                        // An empty seat opens the management popup for the owner (with the up/down
                        // button hidden) and for a manager; any other user asks for the seat
                        // directly.
                        if (RoomInfoCache.INSTANCE.isRoomOwnerId(UserInfoCache.instance.currentUid)) {
                            showMicPopup(view!!, position, true)
                        } else if (RoomInfoCache.INSTANCE.isRoomManagerId(UserInfoCache.instance.currentUid)) {
                            showMicPopup(view!!, position, false)
                        } else {
                            requestMicUp(position)
                        }
                    }
                } else {
                    //检查自身是否在麦上
                    if (RoomInfoCache.INSTANCE.isCurrentUser(chatRoomMember.account)) {
                        // When the tapped seat is the user's own: the owner sees their own
                        // profile, and a member found by isInQueue gets the popup with the
                        // down-mic button.
                        if (RoomInfoCache.INSTANCE.isRoomOwner(chatRoomMember.account) || RoomInfoCache.INSTANCE.isInQueue(chatRoomMember.account)) {
                            if (RoomInfoCache.INSTANCE.isRoomOwner(chatRoomMember.account)) {
                                UserInfoDialog.show(activity, chatRoomMember.account?.toLong())
                            } else {
                                showMicPopup(view!!, position, false, false)
                            }
                        } else {
                            // Nothing is done while ChatRoomManager is busy, so a second leave
                            // request cannot overlap one that is still running.
                            if (!ChatRoomManager.instance.isIdle) {
                                return
                            }
                            StatService.onEvent(activity, "room_mic_down", "room_mic_down", 1)
                            val string = getString(R.string.down_mic_nitice)
                            val dialog = ConfirmDialog.newInstance(string)
                            dialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                                override fun onConfirm() {
                                    // The seat index is found again from the member's uid when
                                    // confirm is pressed, not taken from the tapped position.
                                    val micMemberObserver = roomViewModel?.requestQueueOffer(RoomInfoCache.INSTANCE.getQueuePositionById(chatRoomMember.account?.toLong()))
                                    micMemberObserver?.observe(this@ChatRoomFragment, Observer {
                                        if (it == true) {
                                            getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).refreshMics()
                                        } else {

                                            // On failure the manager's pending polls are reset to
                                            // 0; on success the grid is redrawn.
                                            ChatRoomManager.instance.setPendingPolls(0)

                                        }
                                    })
                                    dialog.dismissAllowingStateLoss()
                                }
                            })
                            dialog.show(childFragmentManager, ConfirmDialog.getDialogTag())
                        }
                    } else {
                        UserInfoDialog.show(activity, chatRoomMember.account?.toLong())
                    }
                }
                LogUtils.log("chatRoomMember=" + chatRoomMember + ",position=" + position)
            }

        })

        getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).setOnEditRoomDescClickListener(object : RoomMicView.OnEditDescListener {

            override fun onSave(desc: String?) {
                // An empty description, or one equal to the cached one, sends no request; the user
                // only gets a "no update" toast and edit mode ends.
                if (TextUtils.isEmpty(desc) || desc == RoomInfoCache.INSTANCE.room?.roomDesc) {
                    showToastRes(R.string.no_update)
                    getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).setDescEditing(false)
                    return
                }
                // Title and password are taken from the cached room, so only the description
                // changes.
                roomViewModel?.updateRoomInfo(RoomInfoCache.INSTANCE.room?.title, RoomInfoCache.INSTANCE.room?.roomPwd, desc)?.observe(this@ChatRoomFragment, Observer<ServiceResult<RoomVo>> {
                    if (it == null || !it.isSuccess) {
                        // A null result or a nonzero code shows the server message; a failure that
                        // still has code 0 shows the generic update-failed text.
                        if (it?.code == null || it.code != 0) {
                            showToast(it?.message)
                        } else {
                            showToastRes(R.string.update_failed)
                        }
                    } else {
                        showToastRes(R.string.update_success)
                    }
                    // Edit mode ends after any result, success or failure.
                    getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).setDescEditing(false)
                })
            }
        })

        getView()!!.findViewById<RoomScreenView>(R.id.room_screen).setOnScreenClickListener(object : RoomScreenView.OnScreenClickListener{
            override fun onClick(account: String) {
                // The tapped account string is parsed as a Long uid for the profile dialog.
                UserInfoDialog.show(activity, account.toLong())
            }

        })

    }

    /**
     * Returns true when the request was skipped because ChatRoomManager is busy, and false once an
     * apply request has been sent.
     */
    private fun requestMicUp(position: Int): Boolean {

        LogUtils.logDebug("\u6d4b\u8bd5\u4e0a\u9ea6\uff0c\u70b9\u51fb......" + ChatRoomManager.instance.isIdle + "---" + position)

        if (!ChatRoomManager.instance.isIdle) {
            return true
        }

        LogUtils.logDebug("\u6d4b\u8bd5\u4e0a\u9ea6\uff0c\u5f00\u59cb......" + ChatRoomManager.instance.isIdle + "---" + position)

        StatService.onEvent(activity, "room_mic_up", "room_mic_up", 1)
        // Applies for the seat on behalf of the current user; the returned LiveData gives true
        // once the user is on the seat.
        val micMemberObserver = roomViewModel?.applyForMic(position, UserInfoCache.instance.currentUid)
        micMemberObserver?.observe(this@ChatRoomFragment, Observer {
            if (it == true) {
                LogUtils.logDebug("\u6d4b\u8bd5\u4e0a\u9ea6\uff0c\u7ed3\u675f\u6210\u529f......" + ChatRoomManager.instance.isIdle + "---" + position)
                getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).refreshMics()
            } else {
                // On failure the manager's pending polls are reset to 0, the same way as the
                // down-mic paths.
                ChatRoomManager.instance.setPendingPolls(0)
                LogUtils.logDebug("\u6d4b\u8bd5\u4e0a\u9ea6\uff0c\u7ed3\u675f\u5931\u8d25......" + ChatRoomManager.instance.isIdle + "---" + position)

            }
        })
        return false
    }

    /**
     * 弹出麦框
     *
     * @param view
     * @param position
     * @param isRoomOwner
     */
    private fun showMicPopup(view: ImageView, position: Int, isRoomOwner: Boolean, isUpMic: Boolean = true) {
        // Returns without a popup when the seat has no queue entry or the entry has no mic info.
        val queueInfo = RoomInfoCache.INSTANCE.micQueue[position]
        if (queueInfo?.mRoomMicInfo == null) return
        // Focusable and outside-touchable, with a background drawable set, so a tap outside closes
        // the popup.
        val selectPop = PopupWindow(activity)
        selectPop.isFocusable = true
        selectPop.isOutsideTouchable = true
        selectPop.setBackgroundDrawable(BlankDrawable(0) as Drawable?)
        val root = LayoutInflater.from(activity).inflate(R.layout.pop_room_mic_layout, null, false)
        //锁定按钮
        val lockMic = root.findViewById<TextView>(R.id.pop_mic_lock)
        // Button labels are chosen from the seat's state at the moment the popup opens; for
        // example, a locked seat shows "unlock".
        lockMic.text = getString(if (queueInfo.mRoomMicInfo.isMicLock) R.string.mic_un_lock else R.string.mic_lock)
        lockMic.setOnClickListener {
            val isLock = queueInfo.mRoomMicInfo.isMicLock
            //如果是锁麦行为，检查是否有人在麦上，如果是，不能操作
            if (!isLock && queueInfo.mChatRoomMember != null) {
                showErrorRes(R.string.cannot_lock_mic)
                return@setOnClickListener
            }
            roomViewModel?.setMicLock(position, !isLock)?.observe(this@ChatRoomFragment, Observer {
                // The result is the changed seat index, and null or -1 means nothing changed.
                if (it != null && it != -1) {
                    getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).refreshMic(it)
                }
            })

            selectPop.dismiss()
        }
        //闭麦按钮
        val closeMic = root.findViewById<TextView>(R.id.pop_mic_close)
        closeMic.text = getString(if (queueInfo.mRoomMicInfo.isMicClose) R.string.mic_open else R.string.mic_close)
        closeMic.setOnClickListener {
            // Flips the seat's closed state from the value captured when the popup opened.
            val micCloseObserver = roomViewModel?.setMicMute(position, !queueInfo.mRoomMicInfo.isMicClose)
            micCloseObserver?.observe(this@ChatRoomFragment, Observer {
                if (it == true) {
                    getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).refreshMic(position)
                    refreshMicButtons()
                }
                // The popup stays open until the mute result arrives, and it closes on both
                // success and failure.
                selectPop.dismiss()
            })
        }

        val upDownBtn = root.findViewById<TextView>(R.id.pop_up_mic)
        upDownBtn.text = getString(if (isUpMic) R.string.up_mic else R.string.down_mic)
        // Hidden for the owner, who sits in the fixed owner seat; isUpMic picks between applying
        // for the seat and leaving it.
        upDownBtn.visibility = if (isRoomOwner) View.GONE else View.VISIBLE
        upDownBtn.setOnClickListener {
            if (isUpMic) {
                requestMicUp(position)
            } else {
                //严格判断是否正在执行操作
                if (!ChatRoomManager.instance.isIdle) {
                    return@setOnClickListener
                }
                StatService.onEvent(activity, "room_mic_down", "room_mic_down", 1)
                val micMemberObserver = roomViewModel?.requestQueueOffer(position)
                micMemberObserver?.observe(this@ChatRoomFragment, Observer {
                    if (it == true) {
                        getView()!!.findViewById<RoomMicView>(R.id.room_mic_view).refreshMics()
                    } else {
                        ChatRoomManager.instance.setPendingPolls(0)
                    }
                })
            }
            selectPop.dismiss()
        }


        selectPop.contentView = root
        selectPop.height = ViewGroup.LayoutParams.WRAP_CONTENT
        selectPop.width = ViewGroup.LayoutParams.WRAP_CONTENT
        // The popup's x offset is minus half the absolute width difference between popup and
        // avatar; for example widths 200 and 120 give -40, and it is dropped 6 dp below the
        // avatar.
        val offsetX = Math.abs(root.measuredWidth - view.measuredWidth)
        selectPop.showAsDropDown(view, -offsetX / 2, DisplayUtils.dp2px(activity, 6f), Gravity.START)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_contribute -> {
                StatService.onEvent(activity, "room_rank", "room_rank", 1)
                (activity as ChatRoomActivity).selectPage(0)
            }

            R.id.iv_room_message -> {
                StatService.onEvent(activity, "room_msg_open", "room_msg_open", 1)
                // Shows the panel and gives the edit text focus before showInputPanel, whose
                // keyboard call only runs if requestFocus succeeds.
                getView()!!.findViewById<RelativeLayout>(R.id.rl_input_panel).visibility = View.VISIBLE
                getView()!!.findViewById<EditText>(R.id.et_room_chat_msg).isFocusableInTouchMode = true
                getView()!!.findViewById<EditText>(R.id.et_room_chat_msg).requestFocus()

                showInputPanel()
            }
            R.id.iv_room_emoji -> {
                StatService.onEvent(activity, "room_face_open", "room_face_open", 1)
                // The dialog is given the shared faceViewModel, so faces sent from it come back
                // through the face event stream handled above.
                FaceDialog(context, faceViewModel!!).show()

            }
            R.id.iv_room_gift -> {
                StatService.onEvent(activity, "room_gift_open", "room_gift_open", 1)
                showGiftDialog()
            }
            R.id.iv_room_music -> {
                //检查是否在麦上
                val isOwner = RoomInfoCache.INSTANCE.isRoomOwnerId(UserInfoCache.instance.currentUid)
                // A user who is not on a seat and is not the owner is sent to the first empty
                // seat; Integer.MIN_VALUE from findEmptyMicPosition means no seat is free.
                if (!(RoomInfoCache.INSTANCE.isOnMicId(UserInfoCache.instance.currentUid) || isOwner)) {//当前不在麦上，关闭，上麦
                    val position = RoomInfoCache.INSTANCE.findEmptyMicPosition()
                    if (position != Integer.MIN_VALUE) {
                        requestMicUp(position)
                    } else {
                        showToastRes(R.string.mic_full)
                    }
                } else {//检查是否禁麦了
                    val queueInfo = RoomInfoCache.INSTANCE.findQueueInfoByUid(UserInfoCache.instance.currentUid)
                    //互动模式检查
                    if (AgoraManager.sInstance.isAudienceMode() || queueInfo != null && queueInfo.mRoomMicInfo.isMicClose) {
                        showToastRes(R.string.open_mic_first)
                        return
                    }

                    val selectPop = PopupWindow(activity)
                    selectPop.isFocusable = true
                    selectPop.isOutsideTouchable = true
                    selectPop.setBackgroundDrawable(BlankDrawable(0) as Drawable?)
                    val root = LayoutInflater.from(activity).inflate(R.layout.pop_room_music_dialog_layout, null, false)
                    val tunerBtn = root.findViewById<TextView>(R.id.tv_music_tuner)
                    tunerBtn.setOnClickListener {

                        MusicTunerSheetFragment.newInstance(musicViewModel)
                                .show(childFragmentManager, "RoomMusicTunerDialogFragment")
                        selectPop.dismiss()
                    }

                    val musicBtn = root.findViewById<TextView>(R.id.tv_music_player)
                    musicBtn.setOnClickListener {
                        MusicBottomSheetFragment.newInstance(musicViewModel)
                                .show(childFragmentManager, "RoomMusicDialogFragment")

                        selectPop.dismiss()
                    }

                    selectPop.contentView = root
                    selectPop.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    selectPop.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    val locations = IntArray(2)
                    getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_music).getLocationOnScreen(locations)
                    // Placed from the icon's screen position, 7 dp left of and 36 dp above its
                    // top-left corner.
                    selectPop.showAtLocation(getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_music), Gravity.NO_GRAVITY, locations[0] - DisplayUtils.dp2px(activity, 7f), locations[1] - DisplayUtils.dp2px(activity, 36f))
                }
            }
            R.id.iv_room_activity -> {
                StatService.onEvent(activity, "room_activity", "room_activity", 1)
                // Nothing opens when no banner was loaded or its link is empty.
                if (!TextUtils.isEmpty(activityVo?.link)) {
                    Router.openH5(activity, activityVo?.link!!)
                }

            }
            R.id.btn_room_chat_msg_send -> {
                //发送文本消息，检查不能为空...并清空
                val message = getView()!!.findViewById<EditText>(R.id.et_room_chat_msg).text.toString().trim()
                if (TextUtils.isEmpty(message)) {
                    ToastUtils.showInfo(getString(R.string.chat_msg_empty))
                    return
                }
                roomViewModel?.sendTextMessage(message)
                getView()!!.findViewById<EditText>(R.id.et_room_chat_msg).setText("")
            }
            R.id.iv_room_sound -> {
                // Toggles muting of all remote audio, then updates the speaker icon to match.
                AgoraManager.sInstance.muteAllRemoteAudio(!AgoraManager.sInstance.isAllRemoteMuted())
                refreshMicButtons()
            }
            R.id.iv_room_mic -> {//是否可以关麦，互动模式...
                //检查是否在麦上
                val isOwner = RoomInfoCache.INSTANCE.isRoomOwnerId(UserInfoCache.instance.currentUid)
                // The owner can always toggle; a guest can only toggle while their seat is not
                // closed, and nothing happens if the guest has no queue entry.
                if (isOwner) {//房主
                    toggleMicMute()
                } else {//嘉宾
                    val queueInfo = RoomInfoCache.INSTANCE.findQueueInfoByUid(UserInfoCache.instance.currentUid) ?: return
                    if (!queueInfo.mRoomMicInfo.isMicClose) {//未被闭麦
                        toggleMicMute()
                    }
                }
            }
        }
    }

    private fun toggleMicMute() {
        // Audience mode is treated as muted local mic, so entering it also stops music.
        AgoraManager.sInstance.setAudienceMode(!AgoraManager.sInstance.isAudienceMode())
        if (AgoraManager.sInstance.isAudienceMode()) {
            musicViewModel.stopMusic()
        }
        refreshMicButtons()
    }

    private fun showGiftDialog(giftUid: Long = 0L) {
        // The sheet is shown from a later main-thread message instead of inside the current
        // callback, such as the LiveData dispatch in onViewCreated.
        Handler(Looper.getMainLooper()).post(Runnable {
            // A giftUid of 0 is the default used by the gift button, and a nonzero value comes
            // from the current-room-id LiveData.
            GiftBottomSheetFragment.newInstance(giftViewModel!!, userViewModel!!, giftUid)
                    .show(childFragmentManager, "RoomGiftDialogFragment")
        })
    }

    private fun refreshMicButtons() {
        // Music is stopped again here, so every caller that finds audience mode also stops
        // playback.
        if (AgoraManager.sInstance.isAudienceMode()) {
            musicViewModel.stopMusic()
        }
        // Both icons are taken from the live AgoraManager state instead of cached fields, so any
        // caller can call this at any time to bring them back in step.
        getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_mic).setImageResource(if (AgoraManager.sInstance.isAudienceMode()) R.mipmap.ic_room_mic_close else R.mipmap.ic_room_mic)
        getView()!!.findViewById<AppCompatImageView>(R.id.iv_room_sound).setImageResource(if (AgoraManager.sInstance.isAllRemoteMuted()) R.mipmap.ic_room_sound_big_close else R.mipmap.ic_room_sound_big_open)
    }

    fun checkStatusViewInitialized() {
        // Clears every message from the screen view; like the other view calls it needs the view
        // to exist.
        getView()!!.findViewById<RoomScreenView>(R.id.room_screen).clear()
    }


    override fun onDestroyView() {
        // Removes the forever observer before the view goes away, so no later room event can reach
        // a getView()!! call after it is gone.
        roomViewModel?.getRoomEvents()?.removeObserver(roomEventObserver)
        super.onDestroyView()
    }


}
