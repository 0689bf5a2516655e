/*
 * Reads uid and the optional user from the arguments in onCreate. onViewCreated then wires the
 * profile button and decides whether the management row shows. It fills the card at once from a
 * given user, or later when the UserViewModel's LiveData for the uid reports SUCCESS. Every
 * management action observes its RoomViewModel result with this dialog as owner and reports
 * through onManaged.
 */
package com.galdanor.miyin.base.ui.dialog

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import cn.velrovo.utilscore.widget.ToastUtils
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.room.ui.RoomViewModel
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.vo.Resource
import com.galdanor.lib_business.user.ui.UserViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.lib_business.user.vo.User
import com.galdanor.lib_business.vo.Status
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.user.activity.RobotUserActivity

/**
 * 房间内的用户资料卡
 *
 * Shows a user of the room: the given user as it is (the online list passes the robot users it
 * knows locally), else the one loaded by uid. Its button opens the full profile: the robot user
 * page for a given user, else the user page of that uid.
 *
 * Inside a room, the room's owner and managers also manage the user here: the owner makes or
 * unmakes a manager, the owner and the managers put the user on the room's blacklist or kick the
 * user out (RoomViewModel.setMemberGag / setMemberMute / kickMember).
 */
class UserInfoDialog : BaseDialogFragment() {

    companion object {
        private const val TAG = "UserInfoDialog"
        private const val KEY_UID = "uid"
        private const val KEY_USER = "user"

        fun show(activity: FragmentActivity, uid: Long?, user: User? = null) {
            val dialog = UserInfoDialog()
            val bundle = Bundle()
            // Only a non-null uid is stored, so onCreate can tell a missing uid from 0 through
            // containsKey.
            uid?.let { bundle.putLong(KEY_UID, it) }
            bundle.putParcelable(KEY_USER, user)
            dialog.arguments = bundle
            dialog.show(activity.supportFragmentManager, TAG)
        }
    }

    private var uid: Long? = null
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getLong returns 0 for a missing key, which is why containsKey is checked first.
        uid = if (arguments?.containsKey(KEY_UID) == true) arguments!!.getLong(KEY_UID) else null
        user = arguments?.getParcelable(KEY_USER)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.dialog_user_info, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A given user wins over the uid for both the button and the card, even when both were
        // passed.
        view!!.findViewById<Button>(R.id.btn_user_info_profile).setOnClickListener {
            val given = user
            if (given != null) {
                RobotUserActivity.start(it.context, given)
            } else {
                Router.openUserDetail(it.context, uid)
            }
            // Allowing state loss lets the dismiss go through even after the activity's state was
            // saved, which can happen once the new screen opens.
            dismissAllowingStateLoss()
        }

        // Runs before the user is known, because it depends only on the uid and the room cache.
        showManage(view)

        val given = user
        if (given != null) {
            showUser(view, given)
        } else {
            // Scoped to the dialog, so the load lives only as long as the dialog does. activity!!
            // requires the dialog to be attached.
            ViewModelProviders.of(this, UserViewModelFactory(activity!!)).get(UserViewModel::class.java)
                    .getUserByUid(uid)
                    .observe(this, Observer { res ->
                        if (res?.status == Status.SUCCESS && res.data != null) {
                            // LOADING and FAILED results leave the layout's defaults in place.
                            showUser(view, res.data!!)
                        }
                    })
        }
    }

    /** The management row: shown to the room's owner and managers for anyone in the room but the owner and themselves. */
    private fun showManage(view: View) {
        // The room cache is read once, when the view is built; a role change afterwards does not
        // redraw the row.
        val room = RoomInfoCache.INSTANCE
        val me = UserInfoCache.instance.currentUid
        val target = uid
        val isOwner = room.isRoomOwnerId(me)
        // Example: a manager viewing another manager still sees the row, but only with blacklist
        // and kick, since the manager button is shown to the owner alone.
        if (room.room == null || target == null || target == me || room.isRoomOwnerId(target)
                || !(isOwner || room.isRoomManagerId(me))) {
            return
        }
        view.findViewById<View>(R.id.ll_user_info_manage).visibility = View.VISIBLE
        // Scoped to the activity, so the dialog gets the same RoomViewModel instance as anything
        // else that asks the activity's provider.
        val roomViewModel = ViewModelProviders.of(activity!!, UserViewModelFactory(activity!!)).get(RoomViewModel::class.java)
        // Captured once, so the label and the toggled value reflect the role at the moment the
        // dialog opened.
        val isManager = room.isRoomManagerId(target)
        view.findViewById<Button>(R.id.btn_user_info_manager).apply {
            // Only the owner makes and unmakes managers.
            visibility = if (isOwner) View.VISIBLE else View.GONE
            setText(if (isManager) R.string.remove_room_manager else R.string.set_room_manager)
            // Requests the opposite of the current role: true makes the target a manager, false
            // removes the role.
            setOnClickListener { roomViewModel.setMemberGag(target, !isManager).observe(this@UserInfoDialog, Observer { onManaged(it) }) }
        }
        view.findViewById<Button>(R.id.btn_user_info_black).setOnClickListener {
            // Always passes true: this dialog only adds to the blacklist.
            roomViewModel.setMemberMute(target, true).observe(this, Observer { onManaged(it) })
        }
        view.findViewById<Button>(R.id.btn_user_info_kick).setOnClickListener {
            // Each tap starts a new request with its own observer; all of them report through
            // onManaged.
            roomViewModel.kickMember(target).observe(this, Observer { onManaged(it) })
        }
    }

    /**
     * SUCCESS toasts and closes the dialog. FAILED toasts and leaves it open. Any other status, or
     * a null result, does nothing.
     */
    private fun onManaged(result: Resource<*>?) {
        when (result?.status) {
            Status.SUCCESS -> {
                ToastUtils.showSuccess(getString(R.string.success))
                dismissAllowingStateLoss()
            }
            Status.FAILED -> ToastUtils.showError(getString(R.string.fail))
            else -> {}
        }
    }

    private fun showUser(view: View, user: User) {
        val avatar = view.findViewById<ImageView>(R.id.iv_user_info_avatar)
        // An empty avatar skips Glide and shows the default picture directly.
        if (TextUtils.isEmpty(user.avatar)) {
            avatar.setImageResource(R.drawable.ic_default_img)
        } else {
            // Bound to this fragment, so the load is cleared along with the dialog.
            MiYinGlide.with(this)
                    .load(user.avatar)
                    .placeholder(R.drawable.ic_default_img)
                    .error(R.drawable.ic_default_img)
                    .transform(CircleCrop())
                    .into(avatar)
        }
        val nick = view.findViewById<TextView>(R.id.tv_user_info_nick)
        nick.text = user.nick
        // Any gender other than 1, unknown or 0 included, shows the girl icon.
        nick.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                if (user.gender == 1) R.drawable.ic_gender_boy else R.drawable.ic_gender_girl, 0)
        view.findViewById<TextView>(R.id.tv_user_info_id).text = getString(R.string.miyin_id, user.getMemberId())
        // An empty description shows the user_empty_desc text instead.
        view.findViewById<TextView>(R.id.tv_user_info_desc).text =
                if (TextUtils.isEmpty(user.userDesc)) getString(R.string.user_empty_desc) else user.userDesc
    }
}
