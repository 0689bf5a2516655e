/*
 * Shows a user profile for the uid passed in the fragment arguments: details, photos, cars, a gift
 * wall and follow, chat and enter-room actions. onCreate obtains the view models and reads uid.
 * onViewCreated compares uid with the cached current uid to pick owner mode, sets up three lists
 * and registers LiveData observers that fill them as results arrive. The `following` field is
 * written by the follow-state query and by each successful follow result, and onFollowClicked
 * reads it to choose the request. onPause clears the follow result so it is not acted on again
 * when the fragment comes back.
 */
package com.galdanor.miyin.user.fragment

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.velrovo.utilscore.util.CollectionUtils
import cn.velrovo.utilscore.log.LogUtils
import cn.velrovo.utilscore.widget.LoadingDialogBuilder
import com.baidu.mobstat.StatService
import com.galdanor.lib_business.car.ui.CarViewModel
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.lib_business.gift.GiftViewModel
import com.galdanor.lib_business.gift.vo.body.GiftBody
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.ui.FileViewModel
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.user.vo.User
import com.galdanor.lib_business.user.vo.UserPhotoVo
import com.galdanor.lib_business.vo.Status
import com.galdanor.lib_common.utils.Zodiac
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ImageLoader2
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseFragment
import com.galdanor.miyin.base.ui.BaseRecyclerAdapter
import com.galdanor.miyin.base.ui.dialog.ConfirmDialog
import com.galdanor.miyin.im.activity.MsgDetailActivity
import com.galdanor.miyin.user.adapter.CarAdapter
import com.galdanor.miyin.user.adapter.GiftAdapter
import com.galdanor.miyin.user.adapter.PhotoAdapter
import com.netease.nim.uikit.api.NimUIKit
import com.netease.nim.uikit.impl.cache.NimUserInfoCache
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo
import kotlinx.android.synthetic.main.fragment_user.*
import com.galdanor.miyin.user.getMemberId

class UserInfoFragment : BaseFragment(), View.OnClickListener {

    private lateinit var userViewModel: UserViewModel
    private lateinit var carViewModel: CarViewModel
    private lateinit var fileViewModel: FileViewModel
    private lateinit var giftViewModel: GiftViewModel
    /**
     * Last user handed to bindUserInfo, including null; chat and enter-room do nothing while it is
     * null.
     */
    private var user: User? = null
    /**
     * Profile owner's id from the "uid" argument, 0 when absent; every load and owner check keys
     * on it.
     */
    private var uid = 0L
    /**
     * Follow state as last shown on the button; only updateFollowButton writes it.
     */
    private var following = false

    private lateinit var photoAdapter: PhotoAdapter
    private lateinit var carAdapter: CarAdapter
    private lateinit var giftAdapter: GiftAdapter

    /**
     * Runs before onViewCreated, so uid and all view models are ready when the observers are
     * registered there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        carViewModel = getActivityViewModel(CarViewModel::class.java)
        fileViewModel = getActivityViewModel(FileViewModel::class.java)

        // Unlike the others, this view model is scoped to the fragment, so gift wall results are
        // not shared through the activity.
        giftViewModel = getViewModel(GiftViewModel::class.java)

        // Activity-scoped with a factory, so follow and user results live in the activity and can
        // outlast this fragment's view.
        userViewModel = ViewModelProviders.of(activity, UserViewModelFactory(activity)).get(UserViewModel::class.java)

        uid = arguments.getLong("uid", 0)
    }

    /**
     * The follow result LiveData belongs to the activity and keeps its last value. Setting it to
     * null means a returning observer receives null, which hits the empty else branch instead of
     * repeating the toast and toggling the follow state again.
     */
    override fun onPause() {
        super.onPause()
        userViewModel.getFollowResult().value = null
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_user, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the current uid is null, this comparison is false and the screen is treated as
        // someone else's profile.
        val currentUid = UserInfoCache.instance.currentUid
        val ownUser = currentUid == uid

        setOwnerViewsVisible(ownUser)

        user_photo_list.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        photoAdapter = PhotoAdapter(uid, MiYinGlide.with(this))
        user_photo_list.adapter = photoAdapter

        user_car_list.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        carAdapter = CarAdapter(MiYinGlide.with(this))
        user_car_list.adapter = carAdapter
        // Owners always go to their own car shop page (argument 1). Visitors go to the shop with
        // argument 0 unless the car's status is 1.
        carAdapter.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener<CarVo> {
            override fun onItemClick(t: CarVo?, position: Int) {
                if (t == null) {
                    return
                }
                StatService.onEvent(activity, "page_user_car", "page_user_car", 1)
                if (ownUser) {
                    Router.openShopCar(activity, 1)
                } else {
                    // status 1 means the car is off the shelf
                    if (1 == t.status) {
                        showWarningRes(R.string.car_off_shelf)
                    } else {
                        Router.openShopCar(activity, 0)
                    }
                }
            }

        })

        giftAdapter = GiftAdapter(MiYinGlide.with(this))
        // Four columns, with the grid's own vertical scrolling turned off.
        user_gift_list.layoutManager = object : GridLayoutManager(activity, 4) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        user_gift_list.adapter = giftAdapter

        loadUserAndFollowState(ownUser)

        loadCars(ownUser)

        observePhotoDeletion()

        observeFollowResult()

        tv_user_message.setOnClickListener(this)
        tv_user_enter_room.setOnClickListener(this)
        tv_user_attention.setOnClickListener(this)
        tv_user_fan.setOnClickListener(this)
        // Sets the owner-specific empty text up front; a failed gift load later overwrites it with
        // a network message.
        updateGiftEmptyTextState()

        observeGiftWall()

    }

    /**
     * The observer is registered before loadGiftWall, so the result is not missed. LOADING is
     * ignored. An empty or null list shows the empty text and restores the owner-specific wording,
     * because an earlier FAILED may have replaced it.
     */
    private fun observeGiftWall() {
        giftViewModel.getGiftWalls().observe(this, Observer {
            when (it?.status) {
                Status.SUCCESS -> {
                    val data = it.data
                    if (data == null || data.isEmpty()) {
                        tv_user_gift_empty.visibility = View.VISIBLE
                        user_gift_list.visibility = View.GONE
                        updateGiftEmptyTextState()
                        return@Observer
                    }
                    giftAdapter.setData(data)
                    tv_user_gift_empty.visibility = View.GONE
                    user_gift_list.visibility = View.VISIBLE
                }
                Status.FAILED -> {
                    tv_user_gift_empty.text = getString(R.string.net_fail_toast)
                    tv_user_gift_empty.visibility = View.VISIBLE
                    user_gift_list.visibility = View.GONE
                }
                else -> {
                }
            }
        })
        giftViewModel.loadGiftWall(GiftBody(uid, 2))
    }

    /**
     * Picks the empty-gift text by comparing the profile uid with the current uid. For example,
     * uid 42 with current uid 42 shows my_gift_empty, while a null current uid or 43 shows the
     * text for others.
     */
    private fun updateGiftEmptyTextState() {
        val textView = tv_user_gift_empty
        val owner = uid
        val currentUid = UserInfoCache.instance.currentUid
        val res = if (currentUid == null || owner != currentUid) {
            R.string.my_gift_empty_for_other
        } else {
            R.string.my_gift_empty
        }
        textView.text = getString(res)
    }

    /**
     * Removing old observers first keeps repeated calls from stacking handlers that would each
     * toast and toggle the state.
     */
    private fun observeFollowResult() {
        userViewModel.getFollowResult().removeObservers(this)
        userViewModel.getFollowResult().observe(this, Observer {
            when (it?.status) {
                Status.LOADING -> {
                    LoadingDialogBuilder.showLoading(activity).setMessage(getString(R.string.loading)).setDismissible(false).show()
                }
                // Here `following` still holds the state from before the request, so the toast is
                // chosen from the old state. updateFollowButton then flips it, and the count
                // update reads the new state. For example, false gives attention_success, then
                // true, and the current user's followNum goes from 10 to 11.
                Status.SUCCESS -> {
                    LoadingDialogBuilder.showLoading(activity).dismiss()
                    val toastRes = if (!following) {
                        R.string.attention_success
                    } else {
                        R.string.remove_attention_success
                    }
                    showError(getString(toastRes))
                    updateFollowButton(following.not())
                    val currentUser = userViewModel.getCurrentUser().value
                    if (following) {
                        currentUser?.followNum = (currentUser?.followNum ?: 0L) + 1
                    } else {
                        currentUser?.followNum = (currentUser?.followNum ?: 0L) - 1
                    }
                    // Publishes the changed current user to the shared cache LiveData and stores
                    // it by uid so other screens see the new follow count.
                    UserInfoCache.instance.userLiveData.value = currentUser
                    if (currentUser != null) {
                        UserInfoCache.instance.putUser(currentUser.uid, currentUser)
                    }
                }
                // A throwable code of 0 shows the generic failure string. Any other case shows the
                // throwable's own message.
                Status.FAILED -> {
                    LoadingDialogBuilder.showLoading(activity).dismiss()
                    val throwable = it.throwable
                    if (throwable != null && throwable.code.toInt() == 0) {
                        showToastRes(R.string.fail)
                    } else {
                        showLongToast(it.throwable?.message)
                    }
                }
                else -> {
                }
            }
        })
    }

    /**
     * On a successful delete, it.data carries the id of the removed photo, and every adapter item
     * with that id is dropped in place. This only happens when the adapter holds more than one
     * item and its list is an ArrayList; otherwise the list is left as is.
     */
    private fun observePhotoDeletion() {
        fileViewModel.photoResult.observe(this, android.arch.lifecycle.Observer {
            if (it == null) {
                return@Observer
            }
            if (it.status == Status.SUCCESS) {
                showSuccessRes(R.string.delete_success)
                val data = photoAdapter.getData()
                if (data.size > 1) {
                    if (data is ArrayList<UserPhotoVo>) {
                        val iterator = data.listIterator()
                        while (iterator.hasNext()) {
                            val next = iterator.next()
                            if (next.id == it?.data) {
                                iterator.remove()
                            }
                        }
                        photoAdapter.notifyDataSetChanged()
                    }
                }
            }
        })
    }

    /**
     * An empty success or a failure each put a single placeholder CarVo into the adapter. Its last
     * two arguments are the tip text and the button title: "buy now" with an owner or visitor tip
     * for an empty list, and "reload" with a network tip on failure.
     */
    private fun loadCars(ownUser: Boolean) {
        val observeMyCars = carViewModel.observeMyCars(uid)
        observeMyCars.observe(this, android.arch.lifecycle.Observer {
            if (it?.status == Status.SUCCESS) {
                if (CollectionUtils.isEmpty(it?.data)) {
                    val cars = ArrayList<CarVo>(1)
                    val tip = getString(if (ownUser) R.string.my_car_empty else R.string.my_car_empty_other)
                    val title = getString(R.string.buy_now)
                    cars.add(CarVo(0, "", "", "", 0, 0, 0, 0, 0, 0, 10, tip, title))
                    carAdapter.setData(cars)
                } else {
                    carAdapter.setData(it?.data)
                }
            } else if (it?.status == Status.FAILED) {
                val cars = ArrayList<CarVo>(1)
                val tip = getString(R.string.net_fail)
                val title = getString(R.string.reload)
                cars.add(CarVo(0, "", "", "", 0, 0, 0, 0, 0, 0, 10, tip, title))
                carAdapter.setData(cars)
            }
        })
    }

    /**
     * Owners see none of the message, enter-room and follow controls, since those only act on
     * another user.
     */
    private fun setOwnerViewsVisible(ownUser: Boolean) {
        val visibility = if (ownUser) View.GONE else View.VISIBLE
        bg_user_1.visibility = visibility
        tv_user_message.visibility = visibility
        tv_user_enter_room.visibility = visibility
        tv_user_attention.visibility = visibility
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_user_message -> {
                openChatWithUser()
            }
            R.id.tv_user_attention -> {
                onFollowClicked()
            }
            // Ignored until a user has been bound, because the room is opened by the loaded user's
            // uid.
            R.id.tv_user_enter_room -> {
                user?.let {
                    Router.openRoom(activity, it.uid);
                }
            }
            R.id.tv_user_fan, R.id.tv_user_fan_text -> {
                Router.openFansList(activity, true);
            }
        }
    }

    /**
     * Unfollowing needs confirmation, with a different warning when the chat SDK lists the user as
     * a friend. The confirm handler sends type 2 and a plain follow sends type 1 at once. The
     * result arrives through observeFollowResult.
     */
    private fun onFollowClicked() {
        if (following) {
            val isFriend = NimUIKit.getContactProvider().isMyFriend(uid.toString())
            val confirmMsg = getString(if (isFriend) R.string.cancel_friend_follow_notice else R.string.cancel_follow_notice)
            val dialog = ConfirmDialog.newInstance(confirmMsg)

            dialog.show(childFragmentManager, ConfirmDialog.getDialogTag())
            dialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener {
                override fun onConfirm() {
                    dialog.dismissAllowingStateLoss()
                    userViewModel.follow(UserInfoCache.instance.currentUid, uid, 2)
                }
            })
        } else {
            userViewModel.follow(UserInfoCache.instance.currentUid, uid, 1)
        }
    }

    /**
     * Uses the chat SDK's cached user info when present. Otherwise it fetches it remotely: code
     * 200 opens the chat with the returned account, and any other code shows a network toast.
     */
    private fun openChatWithUser() {
        if (user == null) {
            return
        }
        val imUserInfo = NimUserInfoCache.getInstance().getUserInfo(user?.uid?.toString())
        if (imUserInfo == null) {
            NimUserInfoCache.getInstance().getUserInfoFromRemote(user?.uid?.toString(), object : RequestCallbackWrapper<NimUserInfo>() {
                override fun onResult(code: Int, result: NimUserInfo?, exception: Throwable?) {
                    if (code == 200) {
                        result?.account?.let {
                            MsgDetailActivity.start(activity, it)
                        }
                    } else {
                        showToastRes(R.string.net_fail_toast)
                    }
                }
            })
        } else {
            MsgDetailActivity.start(activity, imUserInfo.account)
        }
    }

    /**
     * For the owner, both the current-user LiveData and the user result feed bindUserInfo, so
     * whichever updates last is shown. The follow query runs only for another user's profile, and
     * only a SUCCESS with data exactly true counts as following.
     */
    private fun loadUserAndFollowState(ownUser: Boolean) {
        if (ownUser) {
            userViewModel.getCurrentUser().observe(this, Observer { user ->
                bindUserInfo(user)
            })
        }
        userViewModel.getUserResult().observe(this, android.arch.lifecycle.Observer {
            if (it?.status == Status.SUCCESS) {
                bindUserInfo(it?.data)
            }
        })

        val currentUid = UserInfoCache.instance.currentUid
        if (currentUid != uid) {
            val isFollowing = userViewModel.isFollowing(UserInfoCache.instance.currentUid, uid)
            isFollowing.observe(this, android.arch.lifecycle.Observer {
                if (it?.status == Status.SUCCESS) {
                    updateFollowButton(it?.data == true)
                }
            })
        }
    }

    /**
     * Stores the user even when it is null, which turns off the chat and enter-room actions. A
     * missing birth is treated as 0 for age and zodiac. Gender 1 and 2 map to text, and any other
     * value shows blank. The avatar is requested at 80 by 80 and circle-cropped.
     */
    @SuppressLint("SetTextI18n")
    private fun bindUserInfo(user: User?) {
        LogUtils.log("UserFragment  $user, car=${user?.carport}")
        this.user = user
        if (user == null) {
            return
        }
        tv_user_fan.text = "${user.fansNum}"
        tv_user_nick.text = user.nick
        tv_user_miyin_id.text = user.getMemberId()
        tv_user_age.text = "${Zodiac.getAge(user.birth ?: 0)} ${Zodiac.getZodiacByTimestamp(user.birth
                ?: 0)}"
        tv_user_gender.text = when {
            user.gender == 1 -> getString(R.string.gender_man)
            user.gender == 2 -> getString(R.string.gender_female)
            else -> ""
        }

        tv_user_hobby.text = user.hobby ?: ""

        //load image
        MiYinGlide.with(this).load(ImageLoader2.resizeUrl(user.avatar, 80, 80))
                .placeholder(R.drawable.ic_default_img)
                .error(R.drawable.ic_default_img)
                .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                .into(iv_user_avatar)

        tv_user_desc.text = if (TextUtils.isEmpty(user.userDesc)) {
            getString(R.string.user_empty_desc)
        } else {
            user.userDesc
        }

        // An empty photo list is replaced by one EMPTY_ITEM entry whose tip depends on whether the
        // bound user is the current user. The local uid here shadows the field and comes from the
        // bound user.
        if (CollectionUtils.isEmpty(user.photos)) {
            val photos = ArrayList<UserPhotoVo>(1)
            val currentUid = UserInfoCache.instance.currentUid
            val uid = user.uid
            val tip = getString(if (currentUid != null && currentUid == uid) R.string.owner_empty_photo else R.string.photo_empty)
            photos.add(UserPhotoVo(0, "", UserPhotoVo.EMPTY_ITEM, 0, tip))
            photoAdapter.setData(photos)
        } else {
            photoAdapter.setData(user.photos)
        }
    }

    /**
     * The single place that writes `following`, so the flag, the label and the top drawable always
     * change together.
     */
    private fun updateFollowButton(following: Boolean) {
        this.following = following
        tv_user_attention.text = getString(if (following) R.string.already_attention else R.string.add_attention)

        tv_user_attention.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                ContextCompat.getDrawable(activity, if (following) R.drawable.ic_user_focus else R.mipmap.ic_user_attention_normal),
                null, null)
    }

    companion object {

        private val TAG = "aa"

        fun getTagName() = TAG

        /**
         * Stores uid under the same "uid" key that onCreate reads back.
         */
        fun newInstance(uid: Long): UserInfoFragment {
            val fragment = UserInfoFragment()
            val args = Bundle()
            args.putLong("uid", uid)
            fragment.arguments = args
            return fragment
        }
    }
}
