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
import com.bumptech.glide.load.resource.bitmap.CircleCrop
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
 */
class UserInfoDialog : BaseDialogFragment() {

    companion object {
        private const val TAG = "UserInfoDialog"
        private const val KEY_UID = "uid"
        private const val KEY_USER = "user"

        fun show(activity: FragmentActivity, uid: Long?, user: User? = null) {
            val dialog = UserInfoDialog()
            val bundle = Bundle()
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
        uid = if (arguments?.containsKey(KEY_UID) == true) arguments!!.getLong(KEY_UID) else null
        user = arguments?.getParcelable(KEY_USER)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.dialog_user_info, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view!!.findViewById<Button>(R.id.btn_user_info_profile).setOnClickListener {
            val given = user
            if (given != null) {
                RobotUserActivity.start(it.context, given)
            } else {
                Router.openUserDetail(it.context, uid)
            }
            dismissAllowingStateLoss()
        }

        val given = user
        if (given != null) {
            showUser(view, given)
        } else {
            ViewModelProviders.of(this, UserViewModelFactory(activity!!)).get(UserViewModel::class.java)
                    .getUserByUid(uid)
                    .observe(this, Observer { res ->
                        if (res?.status == Status.SUCCESS && res.data != null) {
                            showUser(view, res.data!!)
                        }
                    })
        }
    }

    private fun showUser(view: View, user: User) {
        val avatar = view.findViewById<ImageView>(R.id.iv_user_info_avatar)
        if (TextUtils.isEmpty(user.avatar)) {
            avatar.setImageResource(R.drawable.ic_default_img)
        } else {
            MiYinGlide.with(this)
                    .load(user.avatar)
                    .placeholder(R.drawable.ic_default_img)
                    .error(R.drawable.ic_default_img)
                    .transform(CircleCrop())
                    .into(avatar)
        }
        val nick = view.findViewById<TextView>(R.id.tv_user_info_nick)
        nick.text = user.nick
        nick.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                if (user.gender == 1) R.drawable.ic_gender_boy else R.drawable.ic_gender_girl, 0)
        view.findViewById<TextView>(R.id.tv_user_info_id).text = getString(R.string.miyin_id, user.getMemberId())
        view.findViewById<TextView>(R.id.tv_user_info_desc).text =
                if (TextUtils.isEmpty(user.userDesc)) getString(R.string.user_empty_desc) else user.userDesc
    }
}
