/*
 * Lets the user pick one of four ShareSDK share targets, passes the chosen Platform to listener,
 * and then closes. The companion show() reuses a fragment already registered under TAG or creates
 * one, and stores the uid in its arguments when one is given. It adds the fragment only when the
 * activity is not finishing and the fragment is not yet added. Callers set listener on the
 * returned instance, and onClick reads it at tap time.
 */
package com.galdanor.miyin.room.dialog

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.tencent.qzone.QZone
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.dialog.BaseDialogFragment
import com.galdanor.miyin.base.ui.requireView

class ShareDialogFragment : BaseDialogFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_share, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each share entry and the close icon send their clicks to this fragment's onClick, which
        // picks the target by view id.
        requireView().findViewById<TextView>(R.id.tv_share_weixin).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_share_weixin_friend).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_share_qq).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_share_qq_zone).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_share_close).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // This stays null for the close icon and for any id not listed, so the listener is called
        // only for the four share entries.
        var platform: Platform? = null
        when (v?.id) {
            R.id.tv_share_weixin -> {
                platform = ShareSDK.getPlatform(Wechat.NAME)
            }

            R.id.tv_share_weixin_friend -> {
                platform = ShareSDK.getPlatform(WechatMoments.NAME)
            }

            R.id.tv_share_qq -> {
                platform = ShareSDK.getPlatform(QQ.NAME)
            }

            R.id.tv_share_qq_zone -> {
                platform = ShareSDK.getPlatform(QZone.NAME)
            }

            R.id.iv_share_close -> {
                dismiss()
            }
        }
        if (listener != null && platform != null) {
            listener?.onPlatformSelected(platform)
        }
        // This runs for every click, so the dialog closes whether or not a platform was chosen.
        dismissAllowingStateLoss()
    }

    companion object {
        private const val TAG = "i"
        /**
         * This holds the fragment that show() last returned. Each call overwrites it with the
         * FragmentManager lookup.
         */
        private var instance: ShareDialogFragment? = null
        fun show(activity: FragmentActivity, uid: Long? = null): ShareDialogFragment {
            instance = activity.supportFragmentManager.findFragmentByTag(TAG) as ShareDialogFragment?
            if (instance == null) {
                instance = ShareDialogFragment()
            }
            // Arguments are replaced only when a uid is given. With null, a reused fragment keeps
            // its earlier arguments.
            uid?.let {
                val args = Bundle()
                args.putLong("uid", uid)
                instance?.arguments = args
            }
            if (!activity.isFinishing && instance != null && !instance!!.isAdded) {
                activity.supportFragmentManager.beginTransaction().add(instance!!, TAG).commitAllowingStateLoss()
            }
            return instance!!
        }
    }

    var listener: OnPlatformSelectListener? = null

    interface OnPlatformSelectListener {
        fun onPlatformSelected(platform: Platform)
    }

}
