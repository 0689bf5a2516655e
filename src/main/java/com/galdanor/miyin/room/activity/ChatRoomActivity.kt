/*
 * Runs the voice chat room screen for the room uid the router injects. It first asks RoomViewModel
 * for that uid's status and then either loads the room or only refreshes the chat page. Loading
 * goes through loadRoom, possibly createRoom, then joinRoomWithCheck, an optional password form
 * and the audio permission request, ending in enterRoom. A three-page pager holds the
 * contribution, chat and online-member fragments. One observer turns room and gift events into
 * online-count changes, entry banners, car and gift animations and kick-out handling.
 * RoomInfoCache is shared state: the joined room is stored there, its onlineNum is changed in
 * place, and several exit paths clear it.
 */
package com.galdanor.miyin.room.activity

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import cn.velrovo.utilscore.log.LogUtils
import cn.velrovo.utilscore.widget.LoadingDialogBuilder
import cn.velrovo.utilscore.widget.ToastUtils
import cn.sharesdk.framework.Platform
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.lib_business.gift.GiftViewModel
import com.galdanor.lib_business.im.api.ChatRoomManager
import com.galdanor.lib_business.other.ShareViewModel
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.room.ui.RoomViewModel
import com.galdanor.lib_business.room.vo.EnterRoomStatus
import com.galdanor.lib_business.room.vo.RoomEvent
import com.galdanor.lib_business.room.vo.RoomStatus
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.ui.LoginViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.BaseBottomSheetDialog
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.analytics.Analytics
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.base.ui.dialog.ConfirmDialog
import com.galdanor.miyin.room.adapter.FragmentListPagerAdapter
import com.galdanor.miyin.room.chat.ChatRoomFragment
import com.galdanor.miyin.room.chat.RoomContributeFragment
import com.galdanor.miyin.room.chat.OnlineMembersFragment
import com.galdanor.miyin.room.dialog.ShareDialogFragment
import com.galdanor.miyin.room.widget.AnimManager
import com.netease.nimlib.sdk.chatroom.model.ChatRoomKickOutEvent
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import kotlinx.android.synthetic.main.activity_chat_room.*
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.HashMap

@Route(path = "/room/main")
class ChatRoomActivity : BaseActivity(), ShareDialogFragment.OnPlatformSelectListener {

    /**
     * Filled by ARouter.inject in onCreate from the route extras. Zero makes the screen finish,
     * and onNewIntent replaces it from the "roomUid" extra.
     */
    @Autowired
    @JvmField
    var roomUid = 0L

    /**
     * Nullable and assigned in initViewModels, so every use goes through safe calls.
     */
    private var roomViewModel: RoomViewModel? = null
    private var giftViewModel: GiftViewModel? = null

    /**
     * Assigned in initViewModels, which onCreate runs before any observer touches them.
     */
    private lateinit var userViewModel: LoginViewModel
    private lateinit var shareViewModel: ShareViewModel

    /**
     * Created in onCreate and used by showRoomInfo to parse an SVGA room background from its URL.
     */
    private var svgaParser: SVGAParser? = null
    /**
     * True between onPause and onResume. While it is set, entry banners, car effects and
     * full-screen gift animations are skipped instead of queued.
     */
    private var inBackground: Boolean = false
    /**
     * Offline-screen views, inflated from a ViewStub on the first showOfflineView call and null
     * until then.
     */
    private var offlineView: View? = null
    private var offlineAvatarView: AppCompatImageView? = null
    private var offlineNickView: TextView? = null
    /**
     * Password-form views, inflated from a ViewStub the first time showPwdInput runs. A null
     * pwdForm marks that this has not happened yet.
     */
    private var pwdLayout: FrameLayout? = null
    private var pwdForm: LinearLayout? = null
    private var pwdEdit: EditText? = null
    private var pwdCancelView: TextView? = null
    private var pwdOkView: TextView? = null
    /**
     * Colour of the span that highlights the member's nickname inside the entry banner.
     */
    private val nickColor = Color.YELLOW

    /**
     * The room event stream uses this observer with observeForever, and the gift stream uses it
     * bound to the lifecycle. A null event matches no branch and does nothing.
     */
    private val roomEventObserver = Observer<RoomEvent> { event ->

        when (event?.event) {
            // 进入房间成功
            RoomEvent.ENTER_ROOM -> {
                // The chain showLoading(this).dismiss() is how every path in this class ends the
                // opening spinner.
                LoadingDialogBuilder.showLoading(this).dismiss()
                LogUtils.logWarning("进入房间成功回调2....")
            }

            // 房间信息更新
            RoomEvent.ROOM_INFO_UPDATE -> {
                showRoomInfo(event.roomInfo)
            }

            // 成员进入
            RoomEvent.ROOM_MEMBER_IN -> {
                showMemberEntered(event.chatRoomMember?.nick)
                // Only another member's arrival increments onlineNum, and it does so in place on
                // the cached room, so decreaseOnline later adjusts the same value. For example, 5
                // becomes 6 and the label is reformatted.
                if (!RoomInfoCache.INSTANCE.isCurrentUser(event.chatRoomMember?.account)) {
                    RoomInfoCache.INSTANCE.room?.onlineNum = RoomInfoCache.INSTANCE.room?.onlineNum?.inc()
                    tv_room_online.text = getString(R.string.room_online, RoomInfoCache.INSTANCE.room?.onlineNum)
                }
            }

            // 在线人数减一
            RoomEvent.ROOM_MEMBER_EXIT, RoomEvent.ADD_BLACK_LIST -> {
                // A member leaving and a member being blacklisted both lower the cached count by
                // one.
                decreaseOnline()
            }

            // 踢出房间
            RoomEvent.KICK_OUT_ROOM -> {
                decreaseOnline()
                // An empty account is treated as the current user, so the screen leaves the room.
                // A kick aimed at someone else only lowers the count.
                if (TextUtils.isEmpty(event.account) || RoomInfoCache.INSTANCE.isCurrentUser(event.account)) {
                    val reason = event.reason
                    // The reason is captured before exiting, because the callback runs only after
                    // exitRoom reports. An invalid room then shows the offline view instead of
                    // finishing.
                    roomViewModel?.exitRoom(null)?.observe(this, Observer {
                        LoadingDialogBuilder.showLoading(this).dismiss()
                        when (reason?.reason) {
                            ChatRoomKickOutEvent.ChatRoomKickOutReason.BE_BLACKLISTED -> {
                                ToastUtils.showWarning(getString(R.string.add_black_list))
                                finish()
                            }
                            ChatRoomKickOutEvent.ChatRoomKickOutReason.CHAT_ROOM_INVALID -> {
                                //聊天室不存在
                                showOfflineView()
                            }
                            ChatRoomKickOutEvent.ChatRoomKickOutReason.KICK_OUT_BY_MANAGER -> {
                                ToastUtils.showWarning(getString(R.string.kick_member_by_manager))
                                finish()
                            }
                            else -> finish()
                        }
                    })
                }
            }

            // 座驾特效
            RoomEvent.CAR_MEMBER_IN -> {
                // Here let only names the attachment, which may still be null; hence the safe
                // calls.
                event.carMsgAttachment.let {
                    // A car with no effect, or one arriving while the screen is paused, plays
                    // nothing.
                    if (!TextUtils.isEmpty(it?.effect) && !inBackground) {
                        playCarEffect(it?.effect)
                    }
                }
            }

            // 单人送礼
            RoomEvent.RECEIVE_ONE_GIFT -> {
                // A single-target gift draws a flying tag only when more than one was sent, it has
                // no SVGA and it is not magic. For example, giftNum 3 with an empty giftSvga
                // draws, and giftNum 1 does not.
                event.giftOneResultVo.let { vo ->
                    if ((vo?.giftNum ?: 0) > 1) {
                        if (TextUtils.isEmpty(vo?.giftSvga)) {
                            if (vo != null && !vo.isMagic) {
                                // The last argument is always true here, since this branch is
                                // reached only when giftSvga is empty.
                                AnimManager.sInstance.drawTag(
                                        rfv_svga_fireworks_animation as AnimManager.TagView,
                                        room_mic_view as AnimManager.PointProvider, vo.nick, vo.targetNick, vo.giftName, vo.giftIcon, vo
                                        .giftNum ?: 0, TextUtils.isEmpty(vo?.giftSvga))
                            }
                        }
                    }
                }
            }

            // 全麦送礼
            RoomEvent.RECEIVE_MULTI_GIFT -> {
                // Same rules as the single gift, except that the target shown is the fixed
                // everyone-on-mic label.
                event.giftMulResultVo.let { vo ->
                    if ((vo?.giftNum ?: 0) > 1) {
                        if (TextUtils.isEmpty(vo?.giftSvga)) {
                            if (vo != null && !vo.isMagic) {
                                AnimManager.sInstance.drawTag(
                                        rfv_svga_fireworks_animation as AnimManager.TagView,
                                        room_mic_view as AnimManager.PointProvider, vo.nick, "麦上所有人", vo.giftName, vo.giftIcon, vo
                                        .giftNum ?: 0, TextUtils.isEmpty(vo?.giftSvga))
                            }
                        }
                    }
                }
            }

            // 礼物全屏动画
            RoomEvent.RECEIVE_SVGA_GIFT -> {
                // Full-screen gift animations arriving while paused are dropped, not queued.
                if (inBackground) return@Observer

                // Each field comes from the single-gift result when present, otherwise from the
                // multi-gift one. If only a multi result with target uids exists, targetNick is
                // the everyone-on-mic label; with no target uids it is empty.
                event.giftOneResultVo.let {
                    val headView = it?.giftIcon ?: event.giftMulResultVo?.giftIcon
                    val nick = it?.nick ?: event.giftMulResultVo?.nick
                    val targetNick = it?.targetNick ?: if (event.giftMulResultVo?.targetUids.isNullOrEmpty()) "" else "麦上所有人"
                    val giftName = it?.giftName ?: event.giftMulResultVo?.giftName ?: ""
                    // giftName and giftNum fall back to empty and zero when neither result
                    // supplies them, while headView and nick may stay null.
                    val giftNum = it?.giftNum ?: event.giftMulResultVo?.giftNum ?: 0
                    AnimManager.sInstance.showBubble(
                            rfv_svga_fireworks_animation as AnimManager.BubbleView, event.svgaUrl, event.needBanner,
                            headView, nick, targetNick, giftName, giftNum)
                }
            }
        }
    }

    /**
     * lazy lets the observer name itself inside its own body so it can unregister. Because it is
     * registered with observeForever, it is also removed in onDestroy.
     */
    private val loginObserver: Observer<Resource<Any>> by lazy { Observer<Resource<Any>> {
        it?.let {
            // On SUCCESS of the logout status, it detaches first so it fires once, then leaves the
            // room and finishes once exitRoom reports.
            if (it.status == Status.SUCCESS) {
                //登录成功
                userViewModel.getLogoutStatus().removeObserver(loginObserver)
                roomViewModel?.exitRoom(null)?.observe(this, Observer {
                    finish()
                })
            }
        }
    }
    }

    override fun onResume() {
        super.onResume()
        // Re-enables the entry banners and animations now that the screen is visible.
        inBackground = false
    }

    override fun onPause() {
        // Set before super.onPause, so events delivered during pausing already count as
        // background.
        inBackground = true
        super.onPause()
    }

    override fun onDestroy() {
        // The SVGA background is stopped only if it is running. The two observers registered with
        // observeForever are then removed by hand, since no lifecycle removes them.
        if (svga_room_bg.isAnimating) {
            svga_room_bg.stopAnimation()
            svga_room_bg.clearAnimation()
        }
        roomViewModel?.getRoomEvents()?.removeObserver(roomEventObserver)
        userViewModel.getLogoutStatus().removeObserver(loginObserver)
        // Drops the last event held by the manager's LiveData, so a later subscriber is not handed
        // a stale event on subscribing.
        ChatRoomManager.instance.roomEvents.value = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A missing intent or extra yields 0L, which finishes the screen.
        val newRoomUid = intent?.getLongExtra("roomUid", 0L) ?: 0L
        if (newRoomUid.toInt() == 0) {
            finish()
        }
        // A different uid stops the car animation and starts a new status observation for it. The
        // same uid changes nothing, so the open room keeps running.
        if (newRoomUid != roomUid) {
            roomUid = newRoomUid
            rfs_svga_car.stopAnimation()
            observeRoomStatus()
        }
    }

    /**
     * Maps roomUid's status to an action. Not in a room or just exited loads with createFlag true,
     * a saved room loads with false, and already in the room only asks the chat page to check its
     * views.
     */
    private fun observeRoomStatus() {
        roomViewModel?.getRoomStatus(roomUid)?.observe(this, Observer {
            when (it) {
                RoomStatus.EXIT_ROOM, RoomStatus.NO_IN_ROOM -> {
                    loadRoom(roomUid, true)
                }

                RoomStatus.IN_SAVE_ROOM -> {
                    loadRoom(roomUid, false)
                }

                RoomStatus.IN_ROOM -> {
                    LogUtils.log("之前在别人房间，正在退出房间进入....")
                    // fragments stays empty until loadRoom first runs, so the size check keeps
                    // this from reading page 1 before the pager exists.
                    if (fragments.size > 1) {
                        val roomFragment = fragments[1]
                        if (roomFragment is ChatRoomFragment) {
                            roomFragment.checkStatusViewInitialized()
                        }
                    }
                }
            }
        })
    }

    override fun getLayoutId(): Int = R.layout.activity_chat_room

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTransparentStatusBar()
        // Injection has to come before the zero check, because roomUid stays 0 until ARouter fills
        // it.
        ARouter.getInstance().inject(this)

        if (roomUid.toInt() == 0) {
            finish()
        }

        initRxPermissions(true)
        svgaParser = SVGAParser(this)
        tv_room_online.setOnClickListener {
            // Index 2 of fragments is the online members page.
            selectPage(2)
        }
        iv_back_arrow.setOnClickListener {
            finish()
        }

        // The ViewModels must exist before any of the observers below are attached.
        initViewModels()

        observeRoomStatus()

        // Uses observeForever so room events still arrive while paused. That is why handlers check
        // inBackground and onDestroy removes this observer.
        roomViewModel?.getRoomEvents()?.observeForever(roomEventObserver)

        // Enter results drive the loading dialog. Success also refreshes the logged-in user, while
        // a mic-member failure or a blacklist finishes the screen.
        roomViewModel?.getEnterRoomStatus()?.observe(this, Observer {
            when (it) {
                EnterRoomStatus.ENTERING -> {
                    LogUtils.logDebug("进入房间...")
                }
                // Refreshing the user feeds the getUserResult observer below, where an active car
                // is played and announced.
                EnterRoomStatus.SUCCESS, EnterRoomStatus.SUCCESS_TO_UPDATE_MIC_MEMBER -> {
                    LoadingDialogBuilder.showLoading(this).dismiss()
                    refreshLoginUser()
                }
                EnterRoomStatus.FAIL -> {
                    LoadingDialogBuilder.showLoading(this).dismiss()
                }
                EnterRoomStatus.FAIL_TO_UPDATE_MIC_MEMBER -> {
                    LoadingDialogBuilder.showLoading(this).dismiss()
                    ToastUtils.showError(getString(R.string.room_enter_fail))
                    finish()
                }
                EnterRoomStatus.CHAT_ROOM_NO_EXIT -> {
                    //房间不存在
                    showOfflineView()
                }
                EnterRoomStatus.BLACK_ENTER -> {
                    //黑名单
                    LoadingDialogBuilder.showLoading(this).dismiss()

                    // Room events and the cached room are cleared before finishing, so nothing
                    // from the refused room carries over.
                    ChatRoomManager.instance.clearRoomEvents()
                    RoomInfoCache.INSTANCE.clear()
                    ToastUtils.showWarning(getString(R.string.add_black_list))
                    finish()
                }
                else -> {
                }
            }
        })

        // Gift events reuse the room event observer, but bound to this screen's lifecycle.
        giftViewModel?.getRoomEvents()?.observe(this, roomEventObserver)

        roomViewModel?.getCurrentRoomId()?.observe(this, Observer {
            // A null id or any non-zero id jumps to the chat page; only exactly 0L leaves the page
            // alone.
            if (it == null || it != 0L) {
                selectPage(1)
            }
        })

        // Outlives the lifecycle. loginObserver removes itself on success, and onDestroy removes
        // it otherwise.
        userViewModel.getLogoutStatus().observeForever(loginObserver)

        userViewModel.getUserResult().observe(this, Observer {
            if (it?.status == Status.SUCCESS) {
                val user = it.data
                // Only the logged-in user's own record can trigger the car entry.
                if (user?.uid != UserInfoCache.instance.currentUid) {
                    return@Observer
                }
                val carPort = user?.carport
                // The car plays and a car message is sent only when using is 1 and status is
                // STATUS_USER_CAN_USE. A null carport skips both.
                if (carPort?.using?.toInt() == 1 && carPort.status == CarVo.STATUS_USER_CAN_USE) {
                    playCarEffect(carPort.effect)
                    roomViewModel?.sendCarMessage(carPort, user?.uid, user?.nick)
                }
            }
        })
    }

    private fun initViewModels() {
        // All four come from one factory type and are scoped to this activity, so repeated
        // requests for the same class with this activity return the same instance.
        roomViewModel = ViewModelProviders.of(this, UserViewModelFactory(this)).get(RoomViewModel::class.java)
        giftViewModel = ViewModelProviders.of(this, UserViewModelFactory(this)).get(GiftViewModel::class.java)
        userViewModel = ViewModelProviders.of(this, UserViewModelFactory(this)).get(LoginViewModel::class.java)
        shareViewModel = ViewModelProviders.of(this, UserViewModelFactory(this)).get(ShareViewModel::class.java)
    }

    private fun showRoomMenu() {
        // Only installs the click listener. The sheet is inflated fresh on every tap, so the owner
        // and manager checks are re-evaluated each time.
        iv_room_menu.setOnClickListener {
            StatService.onEvent(this, "room_menu", "room_menu", 1)
            val dialog = BaseBottomSheetDialog(this)
            val dialogContentView = LayoutInflater.from(this).inflate(R.layout.dialog_room_menu, null, false)
            dialogContentView.findViewById<TextView>(R.id.tv_room_setting).apply {
                val uid = UserInfoCache.instance.currentUid
                // Settings shows for the owner or a manager; the close item below shows only for
                // the owner.
                visibility = if (RoomInfoCache.INSTANCE.isRoomOwnerId(uid)
                        || RoomInfoCache.INSTANCE.isRoomManagerId(uid)) View.VISIBLE else View.GONE
                setOnClickListener {
                    StatService.onEvent(this@ChatRoomActivity, "room_setting", "room_setting", 1)
                    RoomSettingActivity.start(this@ChatRoomActivity)
                    dialog.dismiss()
                }
            }

            dialogContentView.findViewById<TextView>(R.id.tv_room_exit).setOnClickListener {
                StatService.onEvent(this, "room_exit", "room_exit", 1)
                // The sheet and the screen close only after exitRoom reports, whatever its result.
                roomViewModel?.exitRoom(null)?.observe(this, Observer {
                    dialog.dismiss()
                    finish()
                })
            }

            dialogContentView.findViewById<TextView>(R.id.tv_room_close).apply {
                visibility = if (RoomInfoCache.INSTANCE.isRoomOwnerId(UserInfoCache.instance.currentUid))
                    View.VISIBLE else View.GONE
                setOnClickListener {
                    val content = getString(R.string.room_close_or_no)
                    val closeDialog = ConfirmDialog.newInstance(content)
                    // Closing needs a second confirmation. The room is closed on confirm, and the
                    // screen finishes once closeRoom reports.
                    closeDialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                        override fun onConfirm() {
                            closeDialog.dismissAllowingStateLoss()
                            StatService.onEvent(this@ChatRoomActivity, "room_exit", "room_exit", 1)
                            roomViewModel?.closeRoom(null)?.observe(this@ChatRoomActivity, Observer {
                                dialog.dismiss()
                                finish()
                            })
                        }
                    })
                    closeDialog.show(supportFragmentManager, ConfirmDialog.getDialogTag())
                }
            }

            // Unlike the exit item, this finishes without calling exitRoom.
            dialogContentView.findViewById<TextView>(R.id.tv_room_min_exit).setOnClickListener {
                StatService.onEvent(this, "room_leave_min", "room_leave_min", 1)
                dialog.dismiss()
                finish()
            }
            dialogContentView.findViewById<TextView>(R.id.tv_room_share).setOnClickListener {
                StatService.onEvent(this, "room_share", "room_share", 1)
                // The activity registers as listener, so the chosen platform arrives in
                // onPlatformSelected.
                ShareDialogFragment.show(this, roomUid).listener = this@ChatRoomActivity
                dialog.dismiss()
            }
            dialogContentView.findViewById<TextView>(R.id.tv_room_cancel).setOnClickListener(DismissOnClickListener(dialog))
            dialog.setContentView(dialogContentView)
            dialog.show()
        }
    }

    override fun onPlatformSelected(platform: Platform) {
        // Capacity 1 fits the single platform entry tracked with the share event.
        val params = HashMap<String, String>(1)
        params["platform"] = platform.name
        Analytics.trackEvent(this, "share_room", params)

        // A room that is not cached is shared with an empty title.
        val title = RoomInfoCache.INSTANCE.room?.title ?: ""
        shareViewModel.shareRoom(platform, roomUid, title, "https://www.share.example/")
    }

    /**
     * The index follows the order of fragments: 0 contributions, 1 chat, 2 online members.
     */
    fun selectPage(int: Int) {
        room_view_pager.currentItem = int
    }

    /**
     * Filled only on the first loadRoom call; later calls reuse these three fragments unchanged.
     */
    private val fragments = ArrayList<Fragment>(3)

    private fun loadRoom(roomUid: Long, createFlag: Boolean) {
        if (fragments.size == 0) {
            fragments.add(RoomContributeFragment.create())
            fragments.add(ChatRoomFragment.newInstance(roomUid))
            fragments.add(OnlineMembersFragment.newInstance())
            room_view_pager.adapter = FragmentListPagerAdapter(supportFragmentManager, fragments)
            selectPage(1)

            //3个界面全部预加载
            room_view_pager.offscreenPageLimit = 3
        }
        // A null record fails. An invalid record leads to createRoom when roomUid is the current
        // user's own id and to the offline view otherwise. A valid record goes on to
        // joinRoomWithCheck.
        roomViewModel?.loadRoomById(roomUid)?.observe(this, Observer {
            when (it?.status) {
                Status.LOADING -> {
                    showOpeningDialog()
                }

                Status.SUCCESS -> {
                    if (it.data == null) {
                        ToastUtils.showError(getString(R.string.room_enter_fail))
                        finish()
                    } else {
                        if (it.data?.valid == false) {
                            //房间无效：用户已经在此房间则创建房间，否则显示离线界面
                            if (RoomInfoCache.INSTANCE.isCurrentUserId(roomUid)) {
                                createRoom(createFlag)
                            } else {
                                showOfflineView()
                            }
                        } else {
                            joinRoomWithCheck(it.data!!, createFlag)
                        }
                    }
                }

                Status.FAILED -> {
                    // Code 12404 is handled like an invalid record: the current user's own room is
                    // created and anyone else's shows the offline view. Any other failure ends the
                    // screen through showEnterFailure.
                    if (it.throwable?.code == 12404) {
                        if (RoomInfoCache.INSTANCE.isCurrentUserId(roomUid)) {
                            createRoom(createFlag)
                        } else {
                            //房间不存在
                            showOfflineView()
                        }
                    } else {
                        showEnterFailure(it)
                    }
                }
                else -> {}
            }
        })
    }

    /**
     * createFlag passes through unchanged to the join step. A null result or a failure ends the
     * screen, as in loadRoom.
     */
    private fun createRoom(createFlag: Boolean) {
        roomViewModel?.loadRoomInfo()?.observe(this, Observer {
            when (it?.status) {
                Status.LOADING -> {
                    LogUtils.logDebug("开始创建房间...")
                }
                Status.SUCCESS -> {
                    if (it.data == null) {
                        ToastUtils.showError(getString(R.string.room_enter_fail))
                        finish()
                    } else {
                        joinRoomWithCheck(it.data!!, createFlag)
                    }
                }
                Status.FAILED -> {
                    showEnterFailure(it)
                }
                else -> {}
            }
        })
    }

    private fun joinRoomWithCheck(it: RoomVo, createFlag: Boolean) {
        // The room is cached before the password check, so the offline view and the online
        // counters see it even while the form is open.
        RoomInfoCache.INSTANCE.room = it
        // Only a room with a non-empty password that belongs to someone else asks for it; the
        // owner enters directly.
        if (!TextUtils.isEmpty(it.roomPwd) && it.uid != UserInfoCache.instance.currentUid) {
            //加密房间，不是自己的房间
            showPwdInput(it, createFlag)
            return
        }
        requestMicAndEnter(it, createFlag)
    }

    @SuppressLint("CheckResult")
    private fun requestMicAndEnter(it: RoomVo, createFlag: Boolean) {
        // Menu, online polling and header are set up before permission is asked, so the room info
        // shows even if entry is later refused.
        showRoomMenu()
        roomViewModel?.startOnlineNumPolling()
        showRoomInfo(it)
        // requestEach emits one result for RECORD_AUDIO. Granted enters the room. Denied but still
        // explainable shows a dialog and asks again. Any other outcome clears the cached room and
        // finishes.
        getRxPermissions()?.requestEach(Manifest.permission.RECORD_AUDIO)
                ?.subscribe { permission ->
                    if (permission != null && permission.granted) {
                        //申请录音权限成功，进入房间
                        roomViewModel?.enterRoom(it, createFlag)
                    } else if (permission != null && permission.shouldShowRequestPermissionRationale) {
                        //录音权限被拒绝，弹窗说明后重新申请
                        LoadingDialogBuilder.showLoading(this).dismiss()
                        // Lets the cancel listener tell a confirmed dialog from a cancelled one,
                        // so confirming never finishes the screen through that listener.
                        var confirmed = false
                        // cancelOnTouchOutside false stops the explanation from being dismissed by
                        // a tap outside it.
                        val permissionDialog = ConfirmDialog.newInstance(getString(R.string.speek_need_permission), cancelOnTouchOutside = false)
                        permissionDialog.let { confirmDialog ->
                            confirmDialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                                override fun onConfirm() {
                                    confirmed = true
                                    // The second request enters on grant and otherwise clears the
                                    // cached room and finishes; no further explanation is offered.
                                    getRxPermissions()?.request(Manifest.permission.RECORD_AUDIO)?.subscribe { granted ->
                                        if (granted) {
                                            //开启
                                            showOpeningDialog()
                                            roomViewModel?.enterRoom(it, createFlag)
                                        } else {
                                            RoomInfoCache.INSTANCE.clearRoom()
                                            finish()
                                        }
                                    }

                                    permissionDialog.dismissAllowingStateLoss()
                                }
                            })
                            confirmDialog.cancelListener = object : ConfirmDialog.CancelListener {
                                override fun onCancel() {
                                    if (!confirmed) {
                                        RoomInfoCache.INSTANCE.clearRoom()
                                        finish()
                                    }
                                }
                            }
                            confirmDialog.show(supportFragmentManager, ConfirmDialog.getDialogTag())
                        }
                    } else {
                        LoadingDialogBuilder.showLoading(this).dismiss()
                        ToastUtils.showWarning(getString(R.string.speek_need_permission))
                        RoomInfoCache.INSTANCE.clearRoom()
                        finish()
                    }
                }

        // The label width is the measured text width plus four times the drawable padding. For
        // example, text measuring 60px with padding 5 gives 80px.
        roomViewModel?.getOnlineNum()?.observe(this, Observer {
            val scale = tv_room_online.paint.measureText(getString(R.string.room_online, it))
            tv_room_online.text = getString(R.string.room_online, it)
            tv_room_online.layoutParams.width = scale.toInt() + tv_room_online.compoundDrawablePadding * 4
        })
    }

    private fun showRoomInfo(it: RoomVo?) {
        tv_room_title.text = it?.title
        val memberId = it?.getMemberId()?.toLong()
        tv_room_id.text = getString(R.string.room_id, memberId)
        // A null or zero onlineNum displays as 1; for example, 0 shows 1 and 7 shows 7.
        tv_room_online.text = getString(R.string.room_online, if (it?.onlineNum == null) 1 else if (it
                .onlineNum != 0) it.onlineNum else 1)
        tv_room_tag.text = getString(R.string.room_tag, it?.tagName)
        svga_room_bg.clearAnimation()
        // A null room or an empty backPic shows the bundled background.
        if (it == null || TextUtils.isEmpty(it.backPic)) {
            svga_room_bg.setImageResource(R.mipmap.ic_room_bg)
        } else {
            // A URL ending in .svga is parsed and animated, and any other non-empty URL is loaded
            // as an image. Parse errors and malformed URLs fall back to the bundled background.
            if (it.backPic?.endsWith(".svga") == true) {
                try {
                    svgaParser?.parse(URL(it.backPic), object : SVGAParser.ParseCompletion {
                        override fun onComplete(videoItem: SVGAVideoEntity) {
                            val drawable = SVGADrawable(videoItem)
                            svga_room_bg.setImageDrawable(drawable)
                            svga_room_bg.startAnimation()
                        }

                        override fun onError() {
                            svga_room_bg.setImageResource(R.mipmap.ic_room_bg)
                        }
                    })
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                    svga_room_bg.setImageResource(R.mipmap.ic_room_bg)
                }
            } else {
                // backPic was checked non-empty above, so the !! holds.
                ImageLoader2.loadRoomBackground(this, it.backPic!!, svga_room_bg)
            }
        }
    }

    private fun showEnterFailure(it: Resource<RoomVo>) {
        LogUtils.logWarning("打开房间失败...code=" + it.throwable?.code + ",message=" + it.throwable?.message)
        LoadingDialogBuilder.showLoading(this).dismiss()
        // Code 0 shows the generic text. Other codes show the error message, and a missing message
        // or throwable also falls back to the generic text. The screen finishes in every case.
        if (it.throwable?.code == 0) {
            ToastUtils.showError(getString(R.string.room_enter_fail))
        } else {
            ToastUtils.showError(it.throwable?.message ?: getString(R.string.room_enter_fail))
        }
        finish()
    }

    private fun decreaseOnline() {
        // Mirrors the increment in the member-in branch; for example, 6 becomes 5 and the label is
        // reformatted.
        RoomInfoCache.INSTANCE.room?.onlineNum = RoomInfoCache.INSTANCE.room?.onlineNum?.dec()
        tv_room_online.text = getString(R.string.room_online, RoomInfoCache.INSTANCE.room?.onlineNum)
    }

    private fun showMemberEntered(nick: String?) {
        // Entries that happen while paused are not shown later.
        if (inBackground) {
            return
        }

        val text = getString(R.string.room_enter_nick, nick)
        val sb = SpannableString(text)
        var index: Int?
        if (nick != null) {
            // Only the first occurrence of the nickname in the formatted text is coloured; a null
            // nick leaves the text plain.
            index = text?.indexOf(nick)
            if (index != null) {
                sb.setSpan(ForegroundColorSpan(nickColor), index, index + nick.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        tv_room_member_in.text = sb
        // The width is the text width plus horizontal padding, and the same value is the starting
        // translationX, so the banner slides in from exactly its own width. For example, 200px of
        // text with 16px padding per side starts 232px to the right.
        val scale = tv_room_member_in.paint.measureText(tv_room_member_in.text.toString()).toInt() +
                tv_room_member_in.paddingEnd + tv_room_member_in.paddingStart
        tv_room_member_in.layoutParams.width = scale
        tv_room_member_in.visibility = View.VISIBLE
        tv_room_member_in.alpha = 1f

        val animSet = AnimatorSet()
        val transAnim = ObjectAnimator.ofFloat(tv_room_member_in, "translationX",
                scale.toFloat(), 0f)
        transAnim.duration = 800
        transAnim.interpolator = AccelerateDecelerateInterpolator()
        val alphaAnim = ObjectAnimator.ofFloat(tv_room_member_in, "alpha", 1f, 0f)
        alphaAnim.startDelay = 200
        alphaAnim.duration = 1000

        // Slides in over 800ms, then after a 200ms delay fades out over 1000ms. Afterwards the
        // view is still VISIBLE but at alpha 0.
        animSet.playSequentially(transAnim, alphaAnim)
        animSet.start()
    }

    override fun onBackPressed() {
        // Logs the leave event before the default handling finishes the screen.
        StatService.onEvent(this, "room_leave", "room_leave", 1)
        super.onBackPressed()
    }

    /**
     * Routes nav-back through onBackPressed so it records the same leave event.
     */
    override fun onNavBackClick() {
        onBackPressed()
    }

    /**
     * Finishes only after exitRoom reports, so the room is left before the screen closes.
     */
    override fun exitOnForcedLogout() {
        //退出聊天室后关闭页面
        roomViewModel?.exitRoom(null)?.observe(this, Observer {
            finish()
        })
    }

    //登录用户个人信息刷新
    private fun refreshLoginUser() {
        // Runs after a successful enter; the getUserResult observer in onCreate then checks the
        // user's carport.
        userViewModel.getUserByUid(UserInfoCache.instance.currentUid, true)
    }

    private fun playCarEffect(carPort: String?) {
        // A null effect plays nothing. The effect goes to the car SVGA view with no banner.
        if (carPort == null) return
        AnimManager.sInstance.showBubble(
                rfs_svga_car as AnimManager.BubbleView, carPort, false)
    }

    private fun showOfflineView() {
        // A ViewStub can be inflated only once, so the inflated views are kept and reused on later
        // calls.
        toolbar.visibility = View.GONE
        room_view_pager.visibility = View.GONE
        if (offlineView == null) {
            offlineView = findViewById<ViewStub>(R.id.vs_room_offline).inflate()
            offlineAvatarView = offlineView?.findViewById(R.id.iv_room_offline_avatar)
            offlineNickView = offlineView?.findViewById(R.id.tv_room_offline_nick)
        }
        svga_room_bg.setImageResource(R.mipmap.ic_room_bg)
        // Prefers the cached room's owner details. With no cached room it fetches the user for
        // roomUid and finishes if that fails.
        RoomInfoCache.INSTANCE.room?.let {
            LoadingDialogBuilder.showLoading(this).dismiss()
            showOfflineUser(it.avatar ?: "", it.nick ?: "", it.gender)
        } ?: userViewModel.getUserByUid(roomUid).observe(this, Observer { result ->
            if (result?.status == Status.SUCCESS) {
                LoadingDialogBuilder.showLoading(this).dismiss()
                val user = result.data
                showOfflineUser(user?.avatar ?: "", user?.nick ?: "", user?.gender ?: 0)
            } else if (result?.status == Status.FAILED) {
                LoadingDialogBuilder.showLoading(this).dismiss()
                ToastUtils.showError(getString(R.string.net_fail_toast))
                finish()
            }
        })
    }

    private fun showOfflineUser(avatar: String, nick: String, gender: Int) {
        // An empty avatar shows the default image and clears any Glide load still pending for the
        // view.
        if (TextUtils.isEmpty(avatar)) {
            offlineAvatarView?.setImageResource(R.drawable.ic_default_img)
            MiYinGlide.with(this).clear(offlineAvatarView)
        } else {
            MiYinGlide.with(this)
                    .load(avatar)
                    .placeholder(R.drawable.ic_default_img)
                    .error(R.drawable.ic_default_img)
                    .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                    .into(offlineAvatarView)
        }
        offlineNickView?.text = nick
        offlineNickView?.setCompoundDrawablesWithIntrinsicBounds(null,
                when (gender) {
                    0 -> null
                    1 -> ContextCompat.getDrawable(this, R.drawable.ic_gender_boy)
                    else -> ContextCompat.getDrawable(this, R.drawable.ic_gender_girl)
                }, null, null)
        // Listeners are set again on every call, replacing earlier ones.
        offlineView?.findViewById<Button>(R.id.btn_user_home)?.setOnClickListener {
            Router.openUserDetail(this, roomUid)
        }

        offlineView?.findViewById<Button>(R.id.btn_offline_back)?.setOnClickListener {
            // Leaving from the offline view clears room events and the cached room before
            // finishing.
            ChatRoomManager.instance.clearRoomEvents()
            RoomInfoCache.INSTANCE.clear()
            finish()
        }
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun showPwdInput(roomVo: RoomVo, createFlag: Boolean) {
        LoadingDialogBuilder.showLoading(this).dismiss()
        // A null pwdForm means the stub has not been inflated yet. After inflation the stub leaves
        // the layout, so it is inflated only this once.
        if (pwdForm == null) {
            pwdLayout = findViewById<ViewStub>(R.id.vs_room_pwd).inflate() as FrameLayout?
            pwdForm = pwdLayout?.findViewById(R.id.ll_room_pwd)
            pwdEdit = pwdLayout?.findViewById(R.id.et_room_pwd)
            pwdCancelView = pwdLayout?.findViewById(R.id.btn_room_pwd_cancel)
            pwdOkView = pwdLayout?.findViewById(R.id.btn_room_pwd_ok)
        }
        pwdLayout?.visibility = View.VISIBLE
        pwdLayout?.setOnClickListener(NoOpOnClickListener)
        // The form slides up from one room_pwd_layout_height below its resting place to 0 over
        // 400ms.
        val dimension = resources.getDimension(R.dimen.room_pwd_layout_height)
        pwdForm?.let {
            val animator = ObjectAnimator.ofFloat(it, "translationY", dimension, 0f)
            animator.duration = 400
            animator.start()
        }

        pwdCancelView?.setOnClickListener {
            // Cancelling finishes without calling exitRoom.
            finish()
        }

        pwdOkView?.setOnClickListener {
            // The input is trimmed and must equal roomPwd exactly, case included. A match hides
            // the form and continues to requestMicAndEnter; otherwise an error toast shows and the
            // form stays open.
            val pwd = pwdEdit?.text?.trim()?.toString()
            if (pwd == roomVo.roomPwd) {
                pwdLayout?.visibility = View.GONE
                showOpeningDialog()
                requestMicAndEnter(roomVo, createFlag)
            } else {
                ToastUtils.showError(getString(R.string.room_pw_input_error))
            }
        }
    }

    private fun showOpeningDialog() {
        // Not dismissible, so it stays up until one of the showLoading(this).dismiss() calls
        // closes it.
        LoadingDialogBuilder.showLoading(this).setMessage(getString(R.string.open_rooming))
                .setDismissible(false)
                .show()
    }
}
