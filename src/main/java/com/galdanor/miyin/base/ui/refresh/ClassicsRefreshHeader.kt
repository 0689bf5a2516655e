/*
 * Pull-down refresh header for the SmartRefresh layout. It shows a state title and the time of the
 * last successful refresh. The layout drives it through onStateChanged while dragging and
 * refreshing, then onFinish when the refresh ends. The last update time is kept in
 * SharedPreferences under a key per hosting context class, so it survives restarts. Most drag
 * callbacks are left empty because the header only changes text.
 */
package com.galdanor.miyin.base.ui.refresh

import android.content.Context
import android.content.SharedPreferences
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.galdanor.miyin.R
import com.scwang.smartrefresh.layout.api.RefreshHeader
import com.scwang.smartrefresh.layout.api.RefreshKernel
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ClassicsRefreshHeader(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int
) : FrameLayout(context, attrs, defStyleAttr), RefreshHeader {

    private val pullDownText = "下拉可以刷新"
    private val refreshingText = "正在刷新..."
    private val loadingText = "正在加载..."
    private val releaseText = "释放立即刷新"
    private val refreshDoneText = "刷新完成"
    private val refreshFailText = "刷新失败"
    private val lastUpdateFormat = "上次更新 MM-dd HH:mm"
    /**
     * A var because init appends the context class name to it.
     */
    private var lastUpdateKey = "LAST_UPDATE_TIME"

    private var dateFormat = SimpleDateFormat(lastUpdateFormat, Locale.getDefault())
    private var lastUpdateDate: Date? = null
    private var titleText: TextView? = null
    private var timeText: TextView? = null
    private var logoView: ImageView? = null

    private var prefs: SharedPreferences? = null

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null)

    override fun getView(): View {
        return this
    }

    override fun getSpinnerStyle(): SpinnerStyle {
        // Translate makes the header move with the content instead of being stretched or fixed.
        return SpinnerStyle.Translate
    }

    override fun onHorizontalDrag(percent: Float, offset: Int, bottomWindowShowMarginQuiet: Int) {

    }

    override fun onInitialized(kernel: RefreshKernel, extra: Int, maxDragHeight: Int) {

    }

    override fun onStartAnimator(refreshLayout: RefreshLayout, extra: Int, maxDragHeight: Int) {

    }

    override fun onReleased(refreshLayout: RefreshLayout?, extra: Int, maxDragHeight: Int) {

    }

    override fun onPulling(percent: Float, offset: Int, triggerWindowHeight: Int, bottomWindowShowMarginQuiet: Int) {

    }

    override fun onReleasing(percent: Float, offset: Int, triggerWindowHeight: Int, bottomWindowShowMarginQuiet: Int) {

    }

    override fun isSupportHorizontalDrag(): Boolean {
        return false
    }

    /**
     * Only these three states change the title; any other state keeps the previous text, such as
     * the done or fail message from onFinish.
     */
    override fun onStateChanged(refreshLayout: RefreshLayout?, state: RefreshState?, newState: RefreshState?) {
        newState?.let {
            when (it) {
                RefreshState.PullDownToRefresh -> titleText?.text = pullDownText
                RefreshState.ReleaseToRefresh -> titleText?.text = releaseText
                RefreshState.Refreshing -> titleText?.text = refreshingText
                else -> {}
            }
        }
    }

    /**
     * lastUpdateDate is set in init, so every successful refresh records the current time. The
     * returned 500 is how many milliseconds the layout waits before the header rebounds.
     */
    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        if (success) {
            titleText?.text = refreshDoneText
            lastUpdateDate?.let {
                setLastUpdateTime(Date())
            }
        } else {
            titleText?.text = refreshFailText
        }
        return 500
    }

    override fun setPrimaryColors(vararg colors: Int) {

    }

    init {
        View.inflate(context, R.layout.widget_refresh_header, this)
        titleText = findViewById(R.id.tv_refresh_header)
        timeText = findViewById(R.id.tv_refresh_header_time)
        logoView = findViewById(R.id.iv_refresh_logo)

        // The last update time is stored per hosting context class
        lastUpdateKey += context.javaClass.name
        prefs = context.getSharedPreferences("ClassicsHeader", Context.MODE_PRIVATE)
        // With no stored value it defaults to now, and setLastUpdateTime writes that value back at
        // once.
        setLastUpdateTime(Date(prefs!!.getLong(lastUpdateKey, System.currentTimeMillis())))
    }

    /**
     * Updates the field and the label and saves to prefs on every call. It returns this so calls
     * can be chained.
     */
    fun setLastUpdateTime(time: Date): ClassicsRefreshHeader {
        lastUpdateDate = time
        timeText?.text = dateFormat.format(time)
        // Prefs are not written in the layout editor preview.
        if (prefs != null && !isInEditMode) {
            prefs?.edit()?.putLong(lastUpdateKey, time.time)?.apply()
        }
        return this
    }

}
