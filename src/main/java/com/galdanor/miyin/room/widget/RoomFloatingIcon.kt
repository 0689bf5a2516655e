/*
 * A floating room icon that can be dragged and tapped. A 60dp OkSvgaImageView centred in this view
 * shows the room avatar over a radial background that fades from black to transparent. Dragging
 * moves the whole view by translation, kept between the room notice text and the bottom action row
 * of its parent. A short, almost still touch counts as a click that runs the callback given to
 * setRoomIcon. pointFor and sizeFor ignore the key and report the image's centre and width.
 */
package com.galdanor.miyin.room.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import cn.velrovo.utilscore.util.DisplayUtils
import cn.velrovo.utilscore.widget.PlaceholderDrawable
import com.galdanor.lib_business.room.vo.RoomVo
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import kotlin.math.abs

class RoomFloatingIcon : RoomHaloView, AnimManager.PointProvider, AnimManager.SizeProvider {

    constructor(context: Context): this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        init(context)
    }

    private var svgaView: OkSvgaImageView? = null
    private var iconSize = 0

    private fun init(context: Context) {
        svgaView = OkSvgaImageView(context)
        svgaView?.setImageDrawable(PlaceholderDrawable(0))
        val size = DisplayUtils.dp2px(context, 60F)
        // iconSize only sizes the gradient background, whose radius is half of it (35dp).
        iconSize = DisplayUtils.dp2px(context, 70F)
        val params = FrameLayout.LayoutParams(size, size)
        params.gravity = Gravity.CENTER
        if(indexOfChild(svgaView) == -1) {
            addView(svgaView, 0, params)
        }
    }

    override fun pointFor(key: Long): Point {
        return if (svgaView != null) {
            // This is the centre in this view's coordinates. For example, left 10 and width 60
            // give x 40.
            Point(svgaView!!.left + svgaView!!.width / 2, svgaView!!.top + svgaView!!.height / 2)
        } else {
            Point(0, 0)
        }
    }

    override fun sizeFor(key: Long): Int? {
        return svgaView?.width ?: 0
    }

    fun setRoomIcon(vo: RoomVo?, callback: (() -> Unit)?) {
        if(svgaView == null) {
            return
        }

        // A null or empty avatar hides the icon and removes the click listener, but the Glide load
        // below still runs.
        if(TextUtils.isEmpty(vo?.avatar)) {
            visibility = View.GONE
            setBackgroundColor(Color.TRANSPARENT)
            setOnClickListener(null)
        } else {
            visibility = View.VISIBLE
            val drawable = GradientDrawable()
            drawable.gradientType = GradientDrawable.RADIAL_GRADIENT
            drawable.setBounds(0, 0, iconSize, iconSize)
            drawable.gradientRadius = iconSize.toFloat() / 2
            val colors = IntArray(2)
            for (i in colors.indices) {
                // Index 0 is the opaque black centre, and index 1 fades to transparent at the
                // gradient radius.
                colors[i] = if (i == 0) Color.parseColor("#FF000000") else Color.TRANSPARENT
            }
            drawable.colors = colors
            background = drawable
            setOnClickListener(CallbackClickListener(callback))
        }

        MiYinGlide.with(svgaView!!)
                .load(vo?.avatar)
                .override(svgaView!!.width, svgaView!!.height)
                .placeholder(R.drawable.ic_default_img)
                .placeholder(PlaceholderDrawable(0))
                .transform(com.bumptech.glide.load.resource.bitmap.CircleCrop())
                .into(svgaView!!)
    }

    /** 记录按下去的时间. */
    private var pressTime = 0L

    /** 上一次移动到的坐标.  */
    private var lastRawY = 0f
    private var lastRawX = 0f
    private var pressRawY = 0f
    private var pressRawX = 0f

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressTime = System.currentTimeMillis()
                lastRawX = event.rawX
                lastRawY = event.rawY
                pressRawX = event.rawX
                pressRawY = event.rawY
            }

            MotionEvent.ACTION_MOVE -> {
                // Deltas are measured from the previous event rather than from the press, so each
                // move adds only the new step.
                val deltaX = event.rawX - lastRawX
                val deltaY = event.rawY - lastRawY
                clampAndMove(deltaX, deltaY)
                lastRawX = event.rawX
                lastRawY = event.rawY
            }

            // A click needs a release within 250 ms of the press and less than 25px of movement on
            // each axis. For example, a press at (100,200) and a release at (110,215) after 200 ms
            // is a click. A release at (140,200) is not.
            MotionEvent.ACTION_UP -> if (System.currentTimeMillis() - pressTime < 250) {
                val dsX = 25F
                val dsY = 25F
                if (abs(abs(event.rawX) - abs(pressRawX)) < dsX && abs(abs(event.rawY) - abs(pressRawY)) < dsY) {
                    performClick()
                }
            }
        }
        // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this view.
        return true
    }

    private class CallbackClickListener(private val callback: (() -> Unit)?) : View.OnClickListener {
        override fun onClick(v: View?) {
            callback?.invoke()
        }
    }

    private fun getParentWidth(): Int { return if (parent is ViewGroup) { (parent as ViewGroup).width } else { 0 } }

    private fun getParentTop(): Int {
        if (parent is ViewGroup) {
            val location = IntArray(2)
            (parent as ViewGroup).findViewById<TextView>(R.id.tv_room_notice)?.getLocationInWindow(location)
            return location[1]
        }
        return 0
    }

    private fun getParentBottom() = if(parent is ViewGroup) { (parent as ViewGroup).findViewById<View>(R.id.ll_room_big_bottom_actions)?.top ?: 0 } else { 0 }

    private fun clampAndMove(deltaX: Float, deltaY: Float) {
        var dx = deltaX
        var dy = deltaY

        // Each edge is tested at the position after the move. For example, with parent width 1080,
        // left 900, translation 0, width 150 and a step of 50, the right edge would reach 1100, so
        // dx shrinks to 30.
        if (left + translationX + dx < 0) {
            dx = -left - translationX
        } else if (left + translationX + width + dx > getParentWidth()) {
            dx = getParentWidth() - left - translationX - width
        }

        // The vertical step is limited the same way, between the notice top and the top of the
        // action row.
        if (top + translationY + dy < getParentTop()) {
            dy = getParentTop() - top - translationY
        } else if (top + translationY + height + dy > getParentBottom()) {
            dy = getParentBottom() - top - translationY - height
        }

        translationX += dx
        translationY += dy
    }
}
