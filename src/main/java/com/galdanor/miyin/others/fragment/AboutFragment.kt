/*
 * Shows the app's about screen with the version name and a contact link, and reveals app info
 * after repeated taps on the logo.
 */
package com.galdanor.miyin.others.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.velrovo.utilscore.util.AppUtils
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.base.ui.BaseFragment
import kotlinx.android.synthetic.main.fragment_about.*

/**
 * 关于我们界面
 */
class AboutFragment : BaseFragment() {

    // Taps on the logo since this fragment instance was created; it is never reset.
    private var clickCount = 0

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tv_about_version.text = getString(R.string.version, AppUtils.getVersionName(activity))
        tv_contact_us.setOnClickListener {
            Router.openContact(activity)
        }
        // 连续点击 logo 超过 15 次后显示应用信息
        iv_about_logo.setOnClickListener {
            clickCount += 1
            // With the threshold at 15, the 16th tap is the first to show app info, and every
            // later tap shows it again.
            if (clickCount > 15) {
                showWarning(AppUtils.getAppInfo(activity))
            }
        }
    }

    companion object {

        val TAG = "a"

        fun newInstance(): AboutFragment {
            return AboutFragment()
        }
    }

}
