/*
 * Pull-up load-more footer for the SmartRefresh layout. It shows a text label and a pulsing
 * animation while loading. The layout calls onStateChanged as the user drags, onStartAnimator when
 * loading begins and onFinish when it ends. The noMoreData flag, set through setNoMoreData,
 * overrides everything: once it is true, state changes and finishes leave the "no more data" text
 * alone and no animation runs. Clearing it restores the normal pull-up prompt.
 */
package com.galdanor.miyin.base.ui.refresh

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import cn.velrovo.utilscore.util.DisplayUtils
import com.galdanor.miyin.R
import com.scwang.smartrefresh.layout.api.RefreshFooter
import com.scwang.smartrefresh.layout.api.RefreshKernel
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.constant.SpinnerStyle

class LoadMoreFooter(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
    : LinearLayout(context, attrs, defStyleAttr), RefreshFooter {

    private val pullUpToLoadText = "上拉加载更多"
    private val releaseToLoadText = "释放立即加载"
    private val loadingText = "正在加载..."
    private val refreshingText = "正在刷新..."
    private val loadFinishText = "加载完成"
    private val loadFailText = "加载失败"
    private val noMoreDataText = "没有更多数据了"

    private var ballPulseView: BallPulseView? = null
    private var footerText: TextView? = null
    /**
     * Gate for all the other callbacks; it changes only in setNoMoreData.
     */
    private var noMoreData = false
    /**
     * Milliseconds returned from onFinish for the rebound after a normal finish.
     */
    private val reboundDuration = 500

    override fun getView(): View {
        return this
    }

    override fun getSpinnerStyle(): SpinnerStyle {
        return SpinnerStyle.Translate
    }

    override fun onInitialized(kernel: RefreshKernel, extra: Int, maxDragHeight: Int) {

    }

    override fun onHorizontalDrag(percentX: Float, offsetX: Int, offsetMax: Int) {

    }

    /**
     * The pulse is shown and started only while more data may exist.
     */
    override fun onStartAnimator(refreshLayout: RefreshLayout, extra: Int, maxDragHeight: Int) {
        if (!noMoreData) {
            ballPulseView?.visibility = View.VISIBLE
            ballPulseView?.startPulse()
        }
    }

    override fun onReleased(refreshLayout: RefreshLayout?, extra: Int, maxDragHeight: Int) {
    }

    override fun onPulling(percent: Float, offset: Int, triggerWindowHeight: Int, bottomWindowShowMarginQuiet: Int) {

    }

    override fun onReleasing(percent: Float, offset: Int, triggerWindowHeight: Int, bottomWindowShowMarginQuiet: Int) {

    }

    /**
     * Acts only when the value changes, so repeated calls with the same value keep the current
     * text. Either way the pulse is stopped and hidden. It always returns true.
     */
    override fun setNoMoreData(success: Boolean): Boolean {
        if (noMoreData != success) {
            noMoreData = success
            if (success) {
                footerText?.text = noMoreDataText
            } else {
                footerText?.text = pullUpToLoadText
            }
            ballPulseView?.stopPulse()
            ballPulseView?.visibility = View.GONE
        }
        return true
    }

    override fun onStateChanged(refreshLayout: RefreshLayout?, state: RefreshState?, newState: RefreshState?) {
        // With noMoreData set, every state is ignored so the "no more data" text stays.
        if (!noMoreData) {
            newState?.let {
                when (it) {
                    RefreshState.None,
                    RefreshState.PullUpToLoad -> {
                        footerText?.text = pullUpToLoadText
                    }

                    RefreshState.ReleaseToLoad -> {
                        footerText?.text = releaseToLoadText
                    }

                    RefreshState.Loading,
                    RefreshState.LoadReleased -> {
                        footerText?.text = loadingText
                    }

                    // A pull-down refresh can reach the footer as well; here it shows the
                    // refreshing text and hides the pulse.
                    RefreshState.Refreshing -> {
                        footerText?.text = refreshingText
                        ballPulseView?.visibility = View.GONE
                    }

                    else -> {
                    }
                }
            }
        }
    }

    override fun setPrimaryColors(vararg colors: Int) {

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun isSupportHorizontalDrag(): Boolean {
        return false
    }

    /**
     * In the no-more-data case it returns 0 and leaves the text untouched; otherwise it stops the
     * pulse, shows the result and returns reboundDuration.
     */
    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        if (!noMoreData) {
            ballPulseView?.stopPulse()
            ballPulseView?.visibility = View.GONE
            if (success) {
                footerText?.text = loadFinishText
            } else {
                footerText?.text = loadFailText
            }
            return reboundDuration
        }
        return 0
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null)

    init {
        View.inflate(context, R.layout.widget_refresh_footer, this)
        gravity = Gravity.CENTER
        ballPulseView = findViewById(R.id.ball_pulse_view)
        footerText = findViewById(R.id.tv_refresh_footer)
        // A 60dp minimum height keeps the footer visible even if the inflated layout is shorter.
        minimumHeight = DisplayUtils.dp2px(context, 60f)
        // Initial text matches what onStateChanged shows for the None and PullUpToLoad states.
        footerText?.text = pullUpToLoadText
    }
}
