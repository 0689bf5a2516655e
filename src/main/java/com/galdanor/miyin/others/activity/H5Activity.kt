/*
 * Shows a web page in an H5Fragment under a custom title bar, with the page URL injected by
 * ARouter from the "url" extra of the "/h5/main" route. renderNavButton stores a WebJsBeanWrapper
 * and, by its type, shows either a text button that loads a link in the fragment or a share icon
 * that opens ShareDialogFragment. Picking a platform in that dialog sends the wrapper's data
 * through ShareViewModel.shareH5, and the observed shareResult is shown as a toast.
 */
package com.galdanor.miyin.others.activity

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import cn.velrovo.utilscore.widget.ToastUtils
import cn.sharesdk.framework.Platform
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.galdanor.lib_business.other.ShareViewModel
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseActivity
import com.galdanor.miyin.others.fragment.H5Fragment
import com.galdanor.miyin.room.dialog.ShareDialogFragment
import kotlinx.android.synthetic.main.activity_h5.*

@Route(path = "/h5/main")
class H5Activity : BaseActivity() {

    @JvmField
    @Autowired(name = "url")
    var url: String? = null
    private var fragment: H5Fragment? = null

    private lateinit var shareViewModel: ShareViewModel
    private var shareDialog: ShareDialogFragment? = null
    private var webJsWrapper: H5Fragment.WebJsBeanWrapper?=null
    private val shareListener = object : ShareDialogFragment.OnPlatformSelectListener {
        override fun onPlatformSelected(platform: Platform) {
            webJsWrapper?.run {
                val data = this.data
                // Null fields become empty strings, so a request is still built from partial data;
                // if no wrapper has been stored, nothing is shared but the dialog is still
                // dismissed.
                shareViewModel.shareH5(ShareViewModel.ShareH5Request(data?.title ?: "", data?.pict ?: "", data?.desc ?: "", data?.link ?: ""),platform)
            }
            shareDialog?.dismissAllowingStateLoss()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must run before newInstance(url) below, or url is still null.
        ARouter.getInstance().inject(this)
        shareViewModel = ViewModelProviders.of(this, UserViewModelFactory(this))[ShareViewModel::class.java]
        iv_nav_back.setOnClickListener { onBackPressed() }
        // Reusing a fragment restored under the same tag keeps a recreated activity from stacking
        // a second H5Fragment in the container.
        fragment = supportFragmentManager.findFragmentByTag(H5Fragment.TAG) as? H5Fragment
        if (fragment == null) {
            fragment = H5Fragment.newInstance(url)
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, fragment, H5Fragment.TAG)
                    .commitAllowingStateLoss()
        }


        shareViewModel.shareResult.observe(this, Observer<ShareViewModel.ShareResponse> {
            // Only 200, 400 and 300 produce a toast; a null response or any other status is
            // ignored.
            when (it?.status) {
                200 -> ToastUtils.showSuccess(getString(R.string.share_success))
                400 -> ToastUtils.showError(getString(R.string.share_fail))
                300 -> ToastUtils.showToast(getString(R.string.share_cancel))
            }
        })
    }

    override fun getLayoutId(): Int = R.layout.activity_h5

    override fun onBackPressed() {
        // super is not called, so back never finishes the activity here; what happens is left to
        // the fragment.
        fragment?.checkStatusViewInitialized()
    }

    fun setCenterTitle(title: String?) {
        tv_center_title.text = title
    }

    /** 渲染右上角导航 */
    fun renderNavButton(e: H5Fragment.WebJsBeanWrapper?) {
        // Kept in a field so shareListener reads the latest wrapper when a platform is chosen.
        webJsWrapper = e
        webJsWrapper?.apply {
            val data = this.data
            // Types other than 1 or 2 change nothing, and neither branch hides a button shown by
            // an earlier call.
            when (this.type) {
                1 -> {
                    tv_right_title.visibility = View.VISIBLE
                    tv_right_title.text = data?.title
                    tv_right_title.setOnClickListener {
                        fragment?.loadUrl(data?.link)
                    }
                }

                2 -> {
                    iv_nav_right.visibility = View.VISIBLE
                    iv_nav_right.setOnClickListener {
                        // Each click shows a new dialog and replaces shareDialog; the listener is
                        // attached only after show returns.
                        shareDialog = ShareDialogFragment.show(this@H5Activity)
                        shareDialog?.listener = shareListener
                    }

                }
            }
        }

    }

}
