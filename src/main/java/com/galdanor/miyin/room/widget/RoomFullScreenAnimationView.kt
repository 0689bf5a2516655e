/*
 * Plays queued gift effects over a room screen, one queue slot at a time: firework bursts with a
 * sliding gift banner, and full-screen SVGA animations. drawTag and showBubble append Task entries
 * to the shared tasks list and, only if it was empty, send message 1 to AnimationHandler, which
 * starts the head task. A type 11 task runs all its Runnables at once and is dropped after a fixed
 * duration. A type 12 task drops itself from its SVGA end callback. In both cases the next message
 * is sent only while tasks remain, so the head of tasks is the effect in progress.
 */
package com.galdanor.miyin.room.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.Message
import android.support.annotation.MainThread
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import cn.velrovo.utilscore.util.DisplayUtils
import com.galdanor.lib_common.utils.ObjectPool
import com.galdanor.miyin.R
import com.galdanor.miyin.base.MiYinGlide
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGADrawable
import java.lang.ref.WeakReference
import java.util.Random

/**
 * Implements both AnimManager interfaces by queueing into tasks, so tag and bubble effects share
 * one queue and start in the order they were requested.
 */
class RoomFullScreenAnimationView @JvmOverloads constructor(context: Context,
                                                            attrs: AttributeSet? = null,
                                                            defStyleAttr: Int = 0)
    : AnimationBaseView(context, attrs, defStyleAttr),
        AnimManager.TagView, AnimManager.BubbleView {

    /**
     * FIFO of pending effects. Index 0 is the one playing, and it is removed only by the handler's
     * delayed step or by a bubble's end callback.
     */
    private val tasks = mutableListOf<Task>()
    private var layoutPool: LayoutPool? = null
    /**
     * Carries the queue-advance messages. Its pending messages and callbacks are purged on detach.
     */
    private var handler: AnimationHandler? = null


    init {
        initialize(context)
    }

    /**
     * Runs from init, so handler and layoutPool are set before drawTag or showBubble can use
     * handler!!.
     */
    private fun initialize(context: Context) {
        handler = AnimationHandler(this)
        layoutPool = LayoutPool(context, this)
    }

    /**
     * Recycles the gift banner layouts used by createGiftRunnable. initPool runs in init, before
     * any borrowObject call.
     */
    private class LayoutPool(private val context: Context, private val parent: ViewGroup)
        : ObjectPool<RelativeLayout>(5, 8, 67L) {

        init {
            initPool()
        }

        /**
         * Inflates with parent only to get matching LayoutParams. attachToRoot is false, so the
         * caller adds the view itself with addView.
         */
        override fun create(): RelativeLayout {
            return LayoutInflater.from(context)
                    .inflate(R.layout.layout_number_gift_animation, parent, false) as RelativeLayout
        }

        /**
         * Returns the layout unchanged; every borrowed layout passes through it.
         */
        private fun checkLayout(t: RelativeLayout): RelativeLayout {
            return t
        }

        override fun borrowObject(): RelativeLayout {
            return checkLayout(super.borrowObject())
        }

    }

    /**
     * A type 11 task holds the Pair of Runnables and duration in ms from buildFireworkTasks. A
     * type 12 task holds one Runnable that must remove itself from tasks when done.
     */
    data class Task constructor(val type: Int, val task: Any)

    /**
     * Holds the view through a WeakReference, so queued messages don't keep the view alive. If the
     * view is gone, the message is ignored.
     */
    private class AnimationHandler(view: RoomFullScreenAnimationView) : Handler() {

        companion object

        private val viewRef = WeakReference(view)

        override fun handleMessage(msg: Message?) {
            val v = viewRef.get() ?: return
            v.let {
                msg ?: return
                val taskQueue = it.tasks
                when (msg.what) {
                    1 -> {
                        if (taskQueue.isNotEmpty()) {
                            // Type 12 tasks are not removed here; their Runnable removes the head
                            // and sends message 1 from its end callback.
                            if (taskQueue[0].type == 11) {
                                // The element types are unchecked at runtime, so the List built by
                                // buildFireworkTasks passes this cast. Every Runnable starts
                                // immediately; their own start delays stagger the visuals.
                                val ani = taskQueue[0].task as Pair<MutableList<Runnable>, Long>
                                val duration = ani.second
                                ani.first.forEach { it.run() }
                                // The head is removed after duration ms (2500 for any firework
                                // batch), whether or not the animations it launched have ended.
                                // Message 1 then starts the next task.
                                postDelayed({
                                    taskQueue.removeAt(0)
                                    if (taskQueue.isNotEmpty()) {
                                        sendEmptyMessage(1)
                                    }
                                }, duration)
                            } else if (taskQueue[0].type == 12) {
                                (taskQueue[0].task as Runnable).run()
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Builds a quadratic curve in coordinates relative to start, so its points serve directly as
     * translationX/Y offsets. The control point sits halfway along x and, for an upward target, at
     * the target's height. For example, start (540, 2020) and end (800, 600) give endPoint (260,
     * -1420) and control (130, -1420).
     */
    private fun buildArcPath(start: Point, end: Point, negative: Boolean): Path {
        val endPoint = Point(end.x - start.x, end.y - start.y)
        val controlPoint = Point(endPoint.x / 2, if (endPoint.y < 0) {
            endPoint.y
        } else {
            -(Math.abs(endPoint.x / 2))
        })
        val path = Path()
        //平移坐标系
        path.moveTo(0f, 0f)
        // With negative true, the end is shifted by up to ±69 px on x, and on y either downward by
        // the same amount or upward by a third of it. With negative false, ext is 0 and the curve
        // ends exactly at end.
        var ext = Random().nextInt(70)
        if (Random().nextFloat() <= 0.5f) {
            ext = -ext
        }
        if (!negative) {
            ext = 0
        }
        path.quadTo(controlPoint.x.toFloat(), controlPoint.y.toFloat(), (endPoint.x + ext).toFloat(), (if (ext > 0) {
            ext
        } else {
            ext / 3
        } + endPoint.y).toFloat())
        return path
    }

    /**
     * Returns a Runnable that slides a gift banner in from the right over 300 ms, holds it for
     * delay ms, then slides it out to the left over 300 ms. The banner goes back to layoutPool
     * only if removeGiftView reports it removed. Nothing happens if layoutPool is null.
     */
    private fun createGiftRunnable(icon: String?, action: String?, receiver: String?, gift: String?, num: Int, delay: Long = 2000): Runnable = Runnable {
        layoutPool?.borrowObject()?.let {
            val params = FrameLayout.LayoutParams(-1, DisplayUtils.dp2px(context, 70f))
            params.topMargin = DisplayUtils.dp2px(context, 90f)
            params.leftMargin = DisplayUtils.dp2px(context, 30f)
            params.rightMargin = DisplayUtils.dp2px(context, 30f)
            // Index 0 draws the banner below the other children. It is 70 dp tall, 90 dp from the
            // top, with 30 dp side margins.
            addView(it, 0, params)
            val giftIcon = it.findViewById<ImageView>(R.id.iv_gift_icon)
            val tvAction = it.findViewById<TextView>(R.id.tv_action)
            val tvGiftNum = it.findViewById<TextView>(R.id.tv_gift_num)
            val tvReceiver = it.findViewById<TextView>(R.id.tv_receiver_nick)

            // Keeps at most the first 8 characters of action; a null action prints as null.
            tvAction.text = "${action?.subSequence(0, if (action.length < 8) {
                action.length
            } else {
                8
            })}送出 "
            // num is shown as the count; buildFireworkTasks passes its type here.
            tvGiftNum.text = "$gift X$num"
            tvReceiver.text = "to $receiver"
            MiYinGlide.with(giftIcon).load(icon).into(giftIcon)
            // Starts one view width off to the right, so the first animation slides it fully into
            // place.
            it.translationX = width.toFloat()
            it.animate()
                    .translationX(0f)
                    .setStartDelay(0)
                    .setDuration(300)
                    .withEndAction {
                        it.animate()
                                .translationX(-width.toFloat())
                                .setDuration(300)
                                .setStartDelay(delay)
                                .withEndAction {
                                    if (removeGiftView(it)) {
                                        layoutPool?.returnObject(it)
                                    }
                                }
                                .start()
                    }
                    .start()
        }
    }

    /**
     * Flies one pooled OkSvgaImageView along buildArcPath from start to end, taking duration ms
     * after startDelay, with ease-in-out timing. reDraw prepares the view before the flight,
     * endAction receives it when the arc animator ends, and extAnimation adds animators played
     * with the arc. With showAtStart false, the view stays GONE until startDelay passes. Returns
     * without drawing when detached or when end is null.
     */
    private fun drawFireworks(start: Point, end: Point?, icon: String?, negative: Boolean,
                              reDraw: (v: OkSvgaImageView) -> Unit = {},
                              endAction: (v: OkSvgaImageView) -> Unit = {},
                              duration: Long = 1000, startDelay: Long = 0, showAtStart: Boolean = true,
                              extAnimation: (v: OkSvgaImageView) -> List<ObjectAnimator>? = { null }) {
        if (isDetached()) {
            return
        }
        if (end == null){
            return
        }
        val v = pool!!.borrowObject()
        addToParent(v, giftWidth, giftHeight, start)
        MiYinGlide.with(v).load(icon).into(v)
        reDraw(v)
        val path = buildArcPath(start, end, negative)
        val firAnimation = AnimatorSet()
        // Before Lollipop there is no path-based ObjectAnimator. Instead, a bare 0..1 animator
        // places the view at that fraction of the path length on each frame. From Lollipop on, the
        // framework animates both translations from the path.
        val arc = if (Build.VERSION_CODES.LOLLIPOP > android.os.Build.VERSION.SDK_INT) {
            val objectAnimator = ObjectAnimator.ofFloat(0f, 1f)
            objectAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                val p = FloatArray(2)
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val factor = animation.animatedFraction
                    val pathMeasure = PathMeasure(path, false)
                    pathMeasure.getPosTan(pathMeasure.length * factor, p, null)
                    v.translationX = p[0]
                    v.translationY = p[1]
                }

            })
            objectAnimator
        } else {
            ObjectAnimator.ofFloat(v, View.TRANSLATION_X, View.TRANSLATION_Y, path)
        }
        arc.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                endAction(v)
            }
        })
        v.visibility = if (showAtStart) {
            View.VISIBLE
        } else {
            View.GONE
        }
        v.postDelayed({ v.visibility = View.VISIBLE }, startDelay)
        // An AnimatorSet's duration and interpolator apply to every child, so the extra animators
        // share the arc's span and curve.
        firAnimation.duration = duration
        firAnimation.startDelay = startDelay
        firAnimation.interpolator = AccelerateDecelerateInterpolator()
        val builder = firAnimation.play(arc)
        val extAnimations = extAnimation(v)
        if (extAnimations != null) {
            // extAnimation is invoked again for each index, and that call's element is joined with
            // the arc. A null result falls back to an alpha-to-1 animator.
            for (i in extAnimations.indices) {
                builder.with(extAnimation(v)?.get(i) ?: ObjectAnimator.ofFloat(v, View.ALPHA, 1f))
            }
        }
        firAnimation.start()
    }

    /**
     * Builds one firework batch: a gift banner, plus for each rocket a launch from 100 px below
     * the bottom centre and Runnables for its burst fragments. Type 520 gives 4 rockets, 1314
     * gives 8, and any other value gives 1. The returned 2500 ms is how long the handler keeps the
     * batch at the head.
     */
    private fun buildFireworkTasks(type: Int, icon: String?, action: String?, receiver: String?, gift: String?): Pair<List<Runnable>, Long> {
        val tasks = mutableListOf<Runnable>()
        tasks.add(createGiftRunnable(icon, action, receiver, gift, type))
        val duration: Long = 2000
        val number = when (type) {
            520 -> {
                4
            }
            1314 -> {
                8
            }
            else -> {
                1
            }
        }
        val random = Random()

        for (i in 0 until number) {
            // Spreads rocket starts evenly over 2000 ms; with 4 rockets they start at 0, 500, 1000
            // and 1500 ms.
            val startDelay = i / number.toFloat() * duration
            val side = if (random.nextFloat() > 0.5f) {
                1
            } else {
                -1
            }
            val center = Point(width / 2, height + 100)
            // The target lies up to half a width either side of centre, between 100 px from the
            // top and mid-height. Random.nextInt needs a positive bound, so the view must be at
            // least 2 px wide and 202 px tall here.
            val endPoint = Point(center.x + side * random.nextInt(width / 2), height / 2 - random.nextInt(height / 2 - 100))
            tasks.add(Runnable {
                drawFireworks(center, endPoint, icon, false, {
                    it.scaleX = 0.2f
                    it.scaleY = 0.2f
                }, {
                    //release pool
                    postDelayed({
                        if (removeGiftView(it)) {
                            pool!!.release(it)
                        }
                    }, 200)
                }, 1000, startDelay.toLong(), false)
            })
            // The burst radius is 100–199 px.
            val length = 100 + random.nextInt(100)
            val fragNum = let {
                var fragNums = 6 + random.nextInt(4)
                // An odd count is rounded up, so fragNum is 6, 8 or 10 and fragNum / 2 is exact.
                if (fragNums % 2 == 1) {
                    fragNums += 1
                }
                fragNums
            }
            for (j in 0 until fragNum) {
                tasks.add(Runnable {
                    // Places the fragments at equal angles around the full circle; for fragNum 8,
                    // the steps of π/4 run from π/4 to 2π.
                    val angle = Math.PI / (fragNum / 2) * (j + 1)
                    val fragEndPoint = Point(endPoint.x + (Math.cos(angle) * length).toInt(), endPoint.y + (Math.sin(angle) * length).toInt())
                    drawFireworks(endPoint, fragEndPoint, icon, false, {
                        it.scaleX = 0.2f
                        it.scaleY = 0.2f
                    }, {
                        postDelayed({
                            if (removeGiftView(it)) {
                                pool!!.release(it)
                            }
                        }, 800)
                    }, 1000, 900 + startDelay.toLong(), false, fun(v: OkSvgaImageView): List<ObjectAnimator>? {
                        val objectAnimators = mutableListOf<ObjectAnimator>()
                        // Integer division makes fragNum / 10 equal 0 for 6 or 8 fragments and 1
                        // for 10. Fragments therefore grow from 0.2 to 0.7, or only to 0.4 for the
                        // 10-fragment burst.
                        val value = 0.4f + 0.3f * (1 - fragNum / 10)
                        val anim_x = ObjectAnimator.ofFloat(v, View.SCALE_X, 0.2f, value)
                        objectAnimators.add(anim_x)
                        val anim_y = ObjectAnimator.ofFloat(v, View.SCALE_Y, 0.2f, value)
                        objectAnimators.add(anim_y)
                        return objectAnimators
                    })
                })
            }
        }
        return Pair(tasks, duration + 500)
    }

    /**
     * sendEmptyMessage only queues the message, so on the handler's thread the task appended below
     * is in place before handleMessage reads it. A non-empty queue reaches the new task through
     * the head's own advance.
     */
    override fun drawTag(icon: String, giftId: Int, sender: String?, receiver: String?, gift: String?) {
        if (tasks.isEmpty()) {
            handler!!.sendEmptyMessage(1)
        }
        tasks += Task(11, buildFireworkTasks(giftId, icon, sender, receiver, gift))
    }

    /**
     * Clears the queue, then drops every pending handler callback and message, since a null token
     * matches all of them.
     */
    override fun onDetachedFromWindow() {
        tasks.clear()
        super.onDetachedFromWindow()
        layoutPool?.dispose()
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Queues a full-screen SVGA as a type 12 task. The queue then waits for the SVGA to finish or
     * fail rather than for a fixed time.
     */
    @MainThread
    override fun showBubble(svgaUrl: String, showGiftIfNeed: Boolean, giftIcon: String?, sender: String?, receiver: String?, giftName: String?, giftId: Int) {
        if (tasks.isEmpty()) {
            handler!!.sendEmptyMessage(1)
        }
        tasks += Task(12, Runnable {
            drawFullScreenSvgaInternal(svgaUrl, showGiftIfNeed, giftIcon, sender, receiver, giftName, giftId) {
                tasks.removeAt(0)
                if (tasks.isNotEmpty()) {
                    handler?.sendEmptyMessage(1)
                }
            }
        })
    }

    /**
     * Shows a pooled OkSvgaImageView sized to this view, optionally with a gift banner whose count
     * is giftId, and plays svgaUrl on it. On end, the view is removed, released to pool if
     * removeGiftView succeeded, and then endAction runs.
     */
    private fun drawFullScreenSvgaInternal(svgaUrl: String, showGiftIfNeed: Boolean, giftIcon: String?, sender: String?, receiver: String?, giftName: String?, giftId: Int, endAction: () -> Unit) {
        pool?.borrowObject()?.let { v ->
            v.scaleType = ImageView.ScaleType.CENTER_CROP
            addView(v, FrameLayout.LayoutParams(width, height))
            if (showGiftIfNeed) {
                createGiftRunnable(giftIcon, sender, receiver, giftName, giftId).run()
            }
            drawSvgaInternal(v, svgaUrl, endAction = {
                if (removeGiftView(v)) {
                    pool?.release(v)
                }
                endAction()
            })
        }
    }

    /**
     * Loads through cache and plays once, and clearsAfterStop clears the frame on stop. endAction
     * runs on onFinished or directly from the failure callback, so a failed load still frees the
     * view and advances the queue.
     */
    private fun drawSvgaInternal(v: OkSvgaImageView, url: String, endAction: () -> Unit){
        cache.loadVideo(context, url, {
            val drawable = SVGADrawable(it)
            v.loops = 1
            v.setImageDrawable(drawable)
            v.clearsAfterStop = true
            v.startAnimation()
            v.callback = object : SVGACallback {
                override fun onFinished() {
                    endAction()
                }

                override fun onStep(frame: Int, percentage: Double) {
                }

                override fun onPause() {
                }
            }
        }, {
            endAction()
        })
    }
}
