/*
 * Shows a read-only profile for the User passed in the fragment arguments: nick, fans, age with
 * zodiac, gender, hobby, avatar, description and photos. The action bar is hidden, the car list
 * holds one placeholder entry, and the gift grid stays hidden behind an empty-state text. onCreate
 * must run first: it resolves the view models and reads uid and user from the arguments.
 * onViewCreated then builds the three adapters before bindUser fills them. Chat, room entry and
 * follow actions are routed through onClick. Chat goes through the NIM user cache with a remote
 * fallback, and follow requests go through the shared UserViewModel.
 */
package com.galdanor.miyin.user.fragment

import android.annotation.SuppressLint
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.baidu.mobstat.StatService
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.galdanor.lib_business.car.ui.CarViewModel
import com.galdanor.lib_business.car.vo.CarVo
import com.galdanor.lib_business.gift.GiftViewModel
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.user.vo.User
import com.galdanor.lib_business.user.vo.UserPhotoVo
import com.galdanor.lib_common.utils.Zodiac
import com.galdanor.miyin.R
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
import cn.velrovo.utilscore.util.CollectionUtils
import com.galdanor.miyin.user.getMemberId

class RobotUserFragment : BaseFragment(), View.OnClickListener {

    private lateinit var userViewModel: UserViewModel
    private lateinit var carViewModel: CarViewModel
    private lateinit var giftViewModel: GiftViewModel
    /**
     * Profile parcel read from the "data" argument; when it is null, bindUser leaves the views
     * untouched and openChat and the room branch of onClick return early.
     */
    private var user: User? = null
    /**
     * Read from the "uid" argument with a default of 0; newInstance never puts that key, so a
     * fragment built there keeps 0 here, which then drives isMine, the empty texts, PhotoAdapter
     * and follow calls.
     */
    private var uid: Long = 0
    /**
     * Selects the toggleFollow branch; it starts false, so the first toggle takes the direct
     * follow path.
     */
    private var following: Boolean = false
    private lateinit var photoAdapter: PhotoAdapter
    private lateinit var carAdapter: CarAdapter
    private lateinit var giftAdapter: GiftAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The car view model is scoped to the activity and the gift view model to this fragment;
        // the user view model below is built on the activity through its factory, so other
        // fragments of the same activity get the same instance.
        carViewModel = getActivityViewModel(CarViewModel::class.java)
        giftViewModel = getViewModel(GiftViewModel::class.java)
        val activity = this.requireActivity()
        userViewModel = ViewModelProviders.of(activity, UserViewModelFactory(activity)).get(UserViewModel::class.java)
        // The !! makes a fragment created without arguments throw here rather than later.
        uid = this.arguments!!.getLong("uid", 0)
        user = this.arguments!!.getParcelable("data")
    }

    override fun onPause() {
        super.onPause()
        // Clears the stored follow result on every pause, so anything reading it afterwards sees
        // null rather than the last request's outcome.
        userViewModel!!.getFollowResult().value = null
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_user, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val currentUid = UserInfoCache.instance.currentUid
        // True only when a current uid is cached and equals uid; a null current uid, or the
        // default uid 0 against a real login, gives false.
        val isMine = currentUid != null && currentUid == uid
        // Passing true hides the header background plus the message, enter-room and attention
        // views; false would show them.
        setProfileViewsVisible(true)
        view!!.findViewById<RecyclerView>(R.id.user_photo_list).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        photoAdapter = PhotoAdapter(uid, MiYinGlide.with(this))
        view.findViewById<RecyclerView>(R.id.user_photo_list).adapter = photoAdapter
        view.findViewById<RecyclerView>(R.id.user_car_list).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        carAdapter = CarAdapter(MiYinGlide.with(this))
        view.findViewById<RecyclerView>(R.id.user_car_list).adapter = carAdapter
        carAdapter!!.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener<CarVo>{
            override fun onItemClick(vo: CarVo?, position: Int) {
                // A null item is dropped before the stat event is sent.
                vo ?: return
                StatService.onEvent(activity, "page_user_car", "page_user_car", 1)
                // 查看自己座驾的状态
                if (isMine)
                    Router.openShopCar(this@RobotUserFragment.requireActivity(), 1)
                else if (1 == vo.status) {
                    showWarningRes(R.string.car_off_shelf)
                } else
                    Router.openShopCar(this@RobotUserFragment.requireActivity(), 0)
            }
        })
        giftAdapter = GiftAdapter(MiYinGlide.with(this))
        // Four-column grid with vertical scrolling turned off, so the grid never scrolls on its
        // own.
        view.findViewById<RecyclerView>(R.id.user_gift_list).layoutManager = object : GridLayoutManager(activity, 4) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        view.findViewById<RecyclerView>(R.id.user_gift_list).adapter = giftAdapter
        // This call must come after the adapters are assigned, because bindUser writes to the
        // lateinit photoAdapter and would throw if it ran earlier.
        refreshUserInfo(isMine)
        showEmptyCars(isMine)
        updateGiftEmptyText()
        // The gift list always ends up hidden here with the empty text showing, whatever the user
        // holds.
        showEmptyGifts()
    }

    private fun showEmptyGifts() {
        view!!.findViewById<TextView>(R.id.tv_user_gift_empty).visibility = View.VISIBLE
        view!!.findViewById<RecyclerView>(R.id.user_gift_list).visibility = View.GONE
        updateGiftEmptyText()
    }

    private fun updateGiftEmptyText() {
        val giftEmptyView = view!!.findViewById<TextView>(R.id.tv_user_gift_empty)
        val currentUid = UserInfoCache.instance.currentUid
        // The other-user text is used when nobody is logged in or uid differs from the current
        // uid; otherwise the owner's text is used.
        giftEmptyView.text = getString(if (currentUid == null || uid != currentUid)
            R.string.my_gift_empty_for_other
        else
            R.string.my_gift_empty)
    }

    private fun showEmptyCars(myself: Boolean) {
        // A single placeholder CarVo carrying the empty-car and buy-now texts replaces the list;
        // the myself flag does not change which text is used.
        val list = ArrayList<CarVo>(1)
        list.add(CarVo(0, "", "", "", 0, 0, 0,
                0, 0, 0, 10, getString(R.string.my_car_empty_other),
                getString(R.string.buy_now)))
        carAdapter!!.setData(list)
    }

    /**
     * 设置页面的顶部的一些信息
     */
    private fun setProfileViewsVisible(visibility: Boolean) {
        if (visibility) {
            view!!.findViewById<View>(R.id.bg_user_1).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tv_user_message).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tv_user_enter_room).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.tv_user_attention).visibility = View.GONE
        } else {
            view!!.findViewById<View>(R.id.bg_user_1).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tv_user_message).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tv_user_enter_room).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.tv_user_attention).visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.tv_user_message) {
            openChat()
        } else if (id == R.id.tv_user_enter_room) {
            user ?: return
            Router.openRoom(this.requireActivity(), user!!.uid)
        } else if (id == R.id.tv_user_attention) {
            toggleFollow()
        }
    }

    /**
     * 关注或者取消关注
     */
    private fun toggleFollow() {
        if (following) {
            // Friends get a different cancel notice, picked by checking the uid string against the
            // NIM contact provider.
            val isFriend = NimUIKit.getContactProvider().isMyFriend(uid.toString())
            val tip = getString(if (isFriend) R.string.cancel_friend_follow_notice else R.string.cancel_follow_notice)
            val dialog = ConfirmDialog.newInstance(tip)
            // The dialog is shown before its listener is attached; confirming dismisses it with
            // state loss allowed and then sends follow with 2.
            dialog.show(childFragmentManager, ConfirmDialog.getDialogTag())
            dialog.setOnConfirmListener(object : ConfirmDialog.OnConfirmListener{
                override fun onConfirm() {
                    dialog.dismissAllowingStateLoss()
                    userViewModel!!.follow(UserInfoCache.instance.currentUid, uid, 2)
                }
            })
        } else
            userViewModel!!.follow(UserInfoCache.instance.currentUid, uid, 1)
    }

    /**
     * 进入聊天页面
     */
    private fun openChat() {
        if (user == null) return
        // The local NIM cache is tried first with the uid as a string; only on a miss is the
        // remote lookup used.
        val robotUserInfo = NimUserInfoCache.getInstance().getUserInfo(user!!.uid.toString())
        if (robotUserInfo != null)
            MsgDetailActivity.start(this.requireActivity(), robotUserInfo.account)
        else {
            NimUserInfoCache.getInstance().getUserInfoFromRemote(user!!.uid.toString(), object : RequestCallbackWrapper<NimUserInfo>() {
                override fun onResult(code: Int, result: NimUserInfo?, exception: Throwable?) {
                    when (code) {
                        // Only code 200 with a non-null result and account opens the chat; 200
                        // with a null result does nothing, and any other code shows the
                        // network-failure toast.
                        200 -> if (result != null && result.account != null) MsgDetailActivity.start(this@RobotUserFragment.requireActivity(), result.account)
                        else -> showToastRes(R.string.net_fail_toast)
                    }
                }
            })
        }
    }

    private fun refreshUserInfo(isMine: Boolean) {
        // Binds only the User taken from the arguments; no fetch is made here.
        bindUser(user)
    }

    @SuppressLint("SetTextI18n")
    private fun bindUser(user: User?) {
        user ?: return
        view!!.findViewById<TextView>(R.id.tv_user_fan).text = user.fansNum.toString()
        view!!.findViewById<TextView>(R.id.tv_user_nick).text = user.nick
        view!!.findViewById<TextView>(R.id.tv_user_miyin_id).text = user.getMemberId()
        val birth = user.birth
        // A missing birth is treated as 0L for both age and zodiac, so the text is built even
        // without a birth date.
        view!!.findViewById<TextView>(R.id.tv_user_age).text = Zodiac.getAge(birth ?: 0L).toString() + " " + Zodiac.getZodiacByTimestamp(birth ?: 0L)
        val gender = user.gender
        // Gender 1 maps to the male string and 2 to the female string; null or any other value
        // leaves the field empty.
        val genderStr = if (gender != null && gender == 1)
            getString(R.string.gender_man)
        else if (gender != null && gender == 2)
            getString(R.string.gender_female)
        else
            ""
        view!!.findViewById<TextView>(R.id.tv_user_gender).text = genderStr
        view!!.findViewById<TextView>(R.id.tv_user_hobby).text = user.hobby ?: ""
        // The same default drawable serves as placeholder and error image, and the loaded avatar
        // is cropped to a circle.
        val miYinGlideRequest = MiYinGlide.with(this).load(user.avatar).placeholder(R.drawable.ic_default_img).error(R.drawable.ic_default_img)
        miYinGlideRequest.transform(CircleCrop()).into(view!!.findViewById<ImageView>(R.id.iv_user_avatar))
        // An empty or null description is replaced by the empty-description string.
        view!!.findViewById<TextView>(R.id.tv_user_desc).text = if (TextUtils.isEmpty(user.userDesc))
            getString(R.string.user_empty_desc)
        else
            user.userDesc
        // 若为空照片为空，则添加一个无实质性的对象到列表
        if (CollectionUtils.isEmpty(user.photos)) {
            val list = ArrayList<UserPhotoVo>(1)
            val currentUid = UserInfoCache.instance.currentUid
            list.add(UserPhotoVo(0, "",
                    UserPhotoVo.EMPTY_ITEM, 0, getString(if (currentUid == null || currentUid != user.uid)
                R.string.photo_empty
            else
                R.string.owner_empty_photo)))
            photoAdapter.setData(list)
        } else
            photoAdapter.setData(user.photos)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        val tag = "x"

        /**
         * Stores the user under "data" only; callers that need a non-zero uid must add "uid" to
         * the arguments themselves.
         */
        fun newInstance(user: User?): RobotUserFragment {
            val fragment = RobotUserFragment()
            val bundle = Bundle()
            bundle.putParcelable("data", user)
            fragment.arguments = bundle
            return fragment
        }
    }
}
