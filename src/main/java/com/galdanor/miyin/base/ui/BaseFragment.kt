/*
 * Provides a base fragment with ViewModel lookup, a network status view and toast shortcuts.
 * ViewModels come from UserViewModelFactory, scoped either to this fragment or to the host
 * activity. The status view must be attached with initStatusView before any show or hide call,
 * because each of those checks for it first and throws otherwise. Its retry button hides the
 * status view, then calls onRetry when the network is connected, or shows a warning and the
 * no-network view when it is not.
 */
package com.galdanor.miyin.base.ui

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.view.View
import cn.velrovo.utilscore.util.NetworkUtils
import cn.velrovo.utilscore.widget.NetStatusView
import cn.velrovo.utilscore.widget.ToastUtils
import com.galdanor.lib_business.user.ui.UserViewModelFactory
import com.galdanor.miyin.R

open class BaseFragment : Fragment() {


    /** 状态视图 */
    private var statusView: NetStatusView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets this fragment take part in the host activity's options menu callbacks.
        setHasOptionsMenu(true)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Scoped to this fragment, so each fragment instance gets its own ViewModel of a given class.
     */
    protected fun <T : ViewModel> getViewModel(clazz: Class<T>): T {
        val factory = UserViewModelFactory(activity)
        return ViewModelProviders.of(this, factory).get(clazz)
    }

    /**
     * Scoped to the host activity, so fragments of the same activity asking for the same class
     * share one instance.
     */
    protected fun <T : ViewModel> getActivityViewModel(clazz:
                                                       Class<T>): T {
        val factory = UserViewModelFactory(activity)
        return ViewModelProviders.of(activity, factory).get(clazz)
    }

    /**
     * The view returned by NetStatusView.attach replaces any earlier one held in statusView.
     */
    protected fun initStatusView(parent: View?) {
        statusView = NetStatusView.attach(parent)
        statusView?.setOnRetryClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hideStatus()
                // Connectivity is checked at click time. The status view was hidden just before,
                // so when offline it is shown again as the no-network view.
                if (NetworkUtils.isConnected(activity)) {
                    onRetry()
                } else {
                    showWarningRes(R.string.net_status_no_network_text)
                    showNoNetwork()
                }
            }
        })
    }

    /**
     * 检查状态视图是否已成功初始化，若未调用[initStatusView]方法初始化，在使用状态视图的相关方法时会抛出此异常
     */
    private fun checkStatusViewInitialized() {
        // Every status view method below calls this first, so using them before initStatusView
        // fails with a RuntimeException instead of doing nothing.
        if (statusView == null) {
            throw RuntimeException("\u5fc5\u987b\u5148\u5728onViewCreated()\u65b9\u6cd5\u4e2d\u8c03\u7528showNetStatusView();")
        }
    }

    /**
     * 显示加载中视图
     */
    protected fun showLoading() {
        checkStatusViewInitialized()
        statusView?.showLoading()
    }

    /**
     * 隐藏[statusView]
     */
    protected fun hideStatus() {
        checkStatusViewInitialized()
        statusView?.hide()
    }

    /**
     * 显示"空数据"视图
     */
    protected fun showEmpty() {
        checkStatusViewInitialized()
        statusView?.showEmpty()
    }

    /**
     * 显示"内容"视图
     */
    protected fun showContent() {
        checkStatusViewInitialized()
        statusView?.showContent()
    }

    /**
     * 显示"网络错误"视图
     */
    protected fun showNoNetwork() {
        checkStatusViewInitialized()
        statusView?.showNoNetwork()
    }

    /**
     * 显示普通提示Toast
     *
     * @param resId 字符串资源ID
     */
    protected fun showToast(@StringRes resId: Int) {
        showToast(getString(resId))
    }

    /**
     * 显示普通提示Toast
     *
     * @param str 需要显示的提示文字
     */
    protected fun showToast(str: String?) {
        // A null str throws NullPointerException at the !! before any toast is shown; the same
        // holds for the other String overloads below.
        ToastUtils.showToast(str!!)
    }


    /**
     * 显示普通提示Toast
     *
     * @param resId 字符串资源ID
     */
    protected fun showToastRes(@StringRes resId: Int) {
        showToast(getString(resId))
    }

    /**
     * 显示普通提示Toast
     *
     * @param str 需要显示的提示文字
     */
    protected fun showLongToast(str: String?) {
        ToastUtils.showToast(str!!)
    }

    /**
     * 显示警告Toast
     *
     * @param resId 字符串资源ID
     */
    protected fun showWarningRes(@StringRes resId: Int) {
        ToastUtils.showWarning(getString(resId))
    }

    /**
     * 显示警告Toast
     *
     * @param str 需要显示的提示文字
     */
    protected fun showWarning(str: String?) {
        ToastUtils.showWarning(str!!)
    }

    /**
     * 显示错误Toast
     *
     * @param resId 字符串资源ID
     */
    protected fun showErrorRes(@StringRes resId: Int) {
        ToastUtils.showError(getString(resId))
    }

    /**
     * Shows a success-style toast built from a string resource.
     */
    protected fun showSuccessRes(@StringRes resId: Int) {
        ToastUtils.showSuccess(getString(resId))
    }

    /**
     * 显示错误Toast
     *
     * @param str 需要显示的提示文字
     */
    protected fun showError(str: String?) {
        // Shown with the error toast style.
        ToastUtils.showError(str!!)
    }

    /**
     * 状态视图重试按钮点击回调
     */
    protected open fun onRetry() {

    }


}
