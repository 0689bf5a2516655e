/*
 * Plays two kinds of room animation over the screen: images that fly from a sender point to a
 * receiver point, and per-sender frame sequences for faces. Each drawLine call queues a Runnable
 * in pendingTasks, and MessageHandler drains that queue on its looper one task per message. Each
 * task borrows a view from pool, places it at the sender and moves it along a quadratic path for
 * one second before it is removed and released. drawFace packs its frames into a FaceDrawTask for
 * FrameDrawHandler on the DRAW_CALC thread, which hands each drawable back through onFrame.
 * onDetachedFromWindow marks the view detached, empties the queue and frees the cache, the pools
 * and the thread.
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
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.support.v4.view.ViewCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import cn.velrovo.utilscore.util.DisplayUtils
import com.galdanor.lib_business.face.vo.FaceDrawTask
import com.galdanor.lib_business.face.vo.FaceFrame
import com.galdanor.lib_business.face.vo.FaceResultVo
import com.galdanor.lib_business.face.vo.FaceVo
import com.galdanor.lib_business.face.vo.MyPoint
import com.galdanor.lib_common.utils.ObjectPool
import com.galdanor.miyin.base.MiYinGlide
import com.galdanor.miyin.room.widget.AnimManager
import com.galdanor.miyin.room.widget.FrameDrawHandler
import com.galdanor.miyin.room.widget.AnimationBaseView
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGADrawable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Random

/**
 * 画布
 */
class RoomAnimationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AnimationBaseView(context, attrs, defStyleAttr),
        AnimManager.FaceView,
        AnimManager.LineView,
        FrameDrawHandler.FrameListener {

    private var drawThread: HandlerThread? = null
    private var drawHandler: FrameDrawHandler? = null
    private var messageHandler: MessageHandler? = null
    private var layoutPool: LayoutPool? = null
    private var faceWidth = 0
    private var faceHeight = 0
    private var screenWidth = 0
    private var screenHeight = 0
    private val faceViews = SparseArray<ImageView>()
    /**
     * Work queue for drawLine calls; its being empty is how drawLine knows no drain message is
     * pending yet, so each burst of calls starts one chain of messages.
     */
    private var pendingTasks = mutableListOf<Runnable>()

    init {
        initDrawing(context)
    }

    private fun initDrawing(context: Context) {
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            insets?.consumeSystemWindowInsets()
        }

        screenWidth = DisplayUtils.getScreenWidth(context).toInt()
        screenHeight = DisplayUtils.getScreenHeight(context).toInt()

        // Face images are a fixed 70 dp square, and the same size is passed to FrameDrawHandler.
        faceWidth = DisplayUtils.dp2px(context, 70f)
        faceHeight = faceWidth

        // The thread must be started before its looper is read, because getLooper has no looper to
        // return for a thread that never started.
        drawThread = HandlerThread("DRAW_CALC")
        drawThread!!.start()
        drawHandler = FrameDrawHandler(drawThread!!.looper, this, faceWidth, faceHeight)
        messageHandler = MessageHandler(this)
        layoutPool = LayoutPool(context)
    }

    /**
     * The path starts at (0,0) because it drives translation of a view already placed at the
     * sender, so all coordinates are relative to the sender. Example: sender (100,500), receiver
     * (300,700) gives delta (200,200), control (100,-100) and end (200,200) before any offset.
     */
    private fun buildFlightPath(senderPoint: Point, receiverPoint: Point, haveOffset: Boolean): Path {
        val deltaX = receiverPoint.x - senderPoint.x
        val deltaY = receiverPoint.y - senderPoint.y
        // Curve bulges upwards unless the receiver already lies above the sender
        val controlPoint = Point(deltaX / 2, if (deltaY >= 0) -Math.abs(deltaX / 2) else deltaY)
        val endPoint = Point(deltaX, deltaY)

        val path = Path()
        path.moveTo(0f, 0f)

        var randomX = Random().nextFloat()
        // The offset is 0..69 px, with its sign taken from a separate random coin; it is forced to
        // 0 when haveOffset is false.
        var offset = Random().nextInt(70)
        offset = if (randomX > 0.5f) offset else -offset
        if (!haveOffset) {
            offset = 0
        }
        // A negative offset moves y by only a third of it (integer division), a positive one by
        // all of it. With end (200,200): offset -30 ends at (170,190), offset 30 at (230,230).
        path.quadTo(controlPoint.x.toFloat(), controlPoint.y.toFloat(),
                (endPoint.x + offset).toFloat(),
                (if (offset <= 0) endPoint.y + offset / 3 else endPoint.y + offset).toFloat())
        return path
    }

    override fun drawLine(senderPoint: Point, receiverPoint: Point?, svgaUrl: String, haveOffset: Boolean) {
        // The message is sent before the task is added, but the handler only runs it from the
        // looper later, so when the handler runs, the task is already in the queue if both run on
        // the same thread.
        if (pendingTasks.size == 0) {
            messageHandler!!.sendEmptyMessage(1)
        }
        pendingTasks.add(Runnable {
            draOneGiftOrMagic(senderPoint, receiverPoint, svgaUrl, !haveOffset,
                    loadSvgaAction = { url, imageView -> loadSvga(url, imageView) })
        })
    }

    /**
     * Plays a loaded SVGA once. After it finishes, the view is blanked, endAction runs and the
     * view goes back to pool only when removeGiftView returns true.
     */
    private fun loadSvga(svgaUrl: String, imageView: OkSvgaImageView, endAction: () -> Unit = {}) {
        cache.loadVideo(context, svgaUrl, {
            val drawable = SVGADrawable(it)
            imageView.loops = 1
            imageView.setImageDrawable(drawable)
            imageView.clearsAfterStop = true

            imageView.setCallback(object : SVGACallback {
                override fun onPause() {}
                override fun onStep(frame: Int, percentage: Double) {}

                override fun onFinished() {
                    imageView.setImageDrawable(null)
                    endAction()
                    if (removeGiftView(imageView)) {
                        pool!!.release(imageView)
                    }
                }
            })
            imageView.startAnimation()
        })
    }

    private fun draOneGiftOrMagic(senderPoint: Point, receiverPoint: Point?, svgaUrl: String,
                                  haveOffset: Boolean, loadSvgaAction: (svgaUrl: String, svgaImg: OkSvgaImageView) -> Unit,
                                  disappearAction: (img: OkSvgaImageView) -> Unit = {}, delayTime: Long = 0,
                                  additionalAnimation: ((imgView: OkSvgaImageView) -> List<ObjectAnimator>?) = { _ -> null },
                                  start: (img: OkSvgaImageView) -> Unit = {}) {
        // Tasks may run after detachment because they were queued earlier; this check and the null
        // receiver check return before any view is borrowed.
        if (isDetached()) {
            return
        }

        if (receiverPoint == null) {
            return
        }

        val img = pool!!.borrowObject()
        // The view is laid out at the sender with gift size, then only its translation changes,
        // which is why the path is sender-relative.
        addToParent(img, giftWidth, giftHeight, senderPoint)

        loadSvgaAction(svgaUrl, img)

        start(img)

        val path = buildFlightPath(senderPoint, receiverPoint, haveOffset)
        val drawAnimation: ValueAnimator
        val animatorSet = AnimatorSet()
        // Below Lollipop, ObjectAnimator cannot follow a Path. A plain 0→1 animator is used
        // instead, and each update converts the fraction into a distance along the path's length
        // and copies that position into the translation.
        if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
            drawAnimation = ObjectAnimator.ofFloat(0f, 1f)
            drawAnimation.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                private var mCurrentPosition = FloatArray(2)
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val animatedFraction = animation.animatedFraction
                    val pathMeasure = PathMeasure(path, false)
                    pathMeasure.getPosTan(pathMeasure.length * animatedFraction, mCurrentPosition, null)
                    img.translationX = mCurrentPosition[0]
                    img.translationY = mCurrentPosition[1]
                }
            })
        } else {
            // From Lollipop on, the path's x and y drive translationX and translationY directly.
            drawAnimation = ObjectAnimator.ofFloat(img, View.TRANSLATION_X, View.TRANSLATION_Y, path)
        }

        // disappearAction is tied to the flight animator alone, so it fires when movement ends,
        // not when any extra animators end.
        drawAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                disappearAction(img)
            }
        })

        animatorSet.duration = 1000
        animatorSet.startDelay = delayTime
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        // The extra animators play together with the flight under the set's 1000 ms duration,
        // delay and interpolator. additionalAnimation is called once for the list and again for
        // each index, and the alpha animator is used only if one of those later calls returns
        // null.
        animatorSet.play(drawAnimation).apply {
            additionalAnimation(img)?.forEachIndexed { index, _ ->
                val objectAnim = additionalAnimation(img)?.get(index)
                        ?: ObjectAnimator.ofFloat(img, View.ALPHA, 1f)
                with(objectAnim)
            }
        }
        animatorSet.start()
    }

    /**
     * Shows a static image loaded through MiYinGlide instead of an SVGA. The image is faded out
     * and released 800 ms after the flight ends.
     */
    override fun drawLine(sender: Point, receiverPoint: Point?, icon: String, repeatCount: Int, haveOffset: Boolean) {
        if (pendingTasks.size == 0) {
            messageHandler!!.sendEmptyMessage(1)
        }
        pendingTasks.add(Runnable {
            draOneGiftOrMagic(sender, receiverPoint, icon, haveOffset,
                    loadSvgaAction = { url, imageView ->
                        if (!isDetached()) {
                            MiYinGlide.with(imageView).load(url).into(imageView)
                        }
                    },
                    disappearAction = { img ->
                        postDelayed({
                            img.alpha = 0f
                            // Release goes through the same removeGiftView check as the SVGA path,
                            // so a view is returned to pool only after it has been removed from
                            // the layout.
                            if (removeGiftView(img)) {
                                pool!!.release(img)
                            }
                        }, 800)
                    })
        })
    }

    override fun drawFace(sender: Point, faceResultVo: FaceResultVo, faceVo : FaceVo) {
        val point = MyPoint(sender.x, sender.y)
        val task = FaceDrawTask(0, ArrayList(), point, faceVo, faceResultVo)
        val animCount = faceVo.animCount
        val faceFrameDuration = faceVo.animFrameDuration
        val repeatCount = faceVo.repeatCount
        // Frame codes run from 1 to animCount-1, once per repeat. With animCount 4 and repeatCount
        // 2, codes 1,2,3,1,2,3 give six frames.
        for(i in 0 until repeatCount) {
            for (j in 1 until animCount.toInt()) {
                val faceCode = j
                val faceDrawable = faceVo.getFacePath(faceCode)
                val frame = FaceFrame(faceFrameDuration, faceDrawable)
                task.frames.add(frame)
            }
        }

        val faceResultFrameDuration = faceVo.resultDuration
        val results = mutableListOf<String>()
        faceResultVo.resultIndices.forEach {
            results.add(faceVo.getFacePath(it))
        }
        // All result images are joined by commas into one final frame shown for resultDuration.
        // When there are no result indices the string is empty and no final frame is added.
        val facePath = results.joinToString(separator = ",")
        if(!TextUtils.isEmpty(facePath)) {
            val finalFrame = FaceFrame(faceResultFrameDuration, facePath)
            task.frames.add(finalFrame)
        }
        sendFaceTask(task)
    }

    private fun drawFaceView(drawable: Drawable?, sender: MyPoint) {
        // One ImageView per sender, keyed by the sender's hashCode. The first frame borrows and
        // places it, and later frames only swap its drawable.
        val img = if (faceViews[sender.hashCode()] == null) {
            val image = pool!!.borrowObject() as ImageView
            addToParent(image, faceWidth, faceHeight, Point(sender.x, sender.y))
            faceViews.put(sender.hashCode(), image)
            image
        } else {
            faceViews[sender.hashCode()]
        }
        img.setImageDrawable(drawable)
    }

    override fun onFrame(frame: Drawable?, sender: MyPoint) {
        // Frames may arrive on the DRAW_CALC thread; view changes have to happen on the main
        // thread, so they are posted there unless this already is that thread.
        if (Looper.getMainLooper().thread.id == Thread.currentThread().id) {
            drawFaceView(frame, sender)
        } else {
            post { drawFaceView(frame, sender) }
        }
    }

    private fun sendFaceTask(task: FaceDrawTask) {
        val drawMsg = Message.obtain()
        // The draw command travels in arg1, while what and obj both carry the sender's hash. The
        // task itself is sent serialized in the bundle.
        drawMsg.arg1 = FrameDrawHandler.MSG_DRAW
        drawMsg.obj = task.sender.hashCode()
        drawMsg.what = task.sender.hashCode()
        val bundle = Bundle()
        bundle.putSerializable(FaceDrawTask.TAG, task)
        drawMsg.data = bundle
        drawHandler!!.sendMessage(drawMsg)
    }

    override fun onDetachedFromWindow() {
        // The detached flag is set first, so tasks and image loads that check isDetached stop
        // before the cache and pools are freed below.
        setDetached(true)
        pendingTasks.clear()
        super.onDetachedFromWindow()
        cache.release()
        pool?.dispose()
        layoutPool?.dispose()
        drawThread?.quit()
        drawThread = null
    }

    /**
     * Handler() binds to the looper of the thread that builds the view. The weak reference lets
     * the view be collected while messages are still queued.
     */
    private class MessageHandler(view : RoomAnimationView): Handler() {
        private var viewRef = WeakReference<RoomAnimationView>(view)

        override fun handleMessage(msg: Message?) {
            if (viewRef.get() == null) {
                return
            }

            if (msg == null) {
                return
            }

            val view = viewRef.get()!!
            when(msg.what) {
                1-> {
                    val pendingTasks = view.pendingTasks
                    if(pendingTasks.size > 0) {
                        // Each message runs only the head task and then sends a new message for
                        // the rest, so other looper work can interleave between flights.
                        pendingTasks[0].run()
                        pendingTasks.removeAt(0)
                    }

                    if(pendingTasks.size > 0) {
                        sendEmptyMessageDelayed(1, 0)
                    }
                }
            }
        }
    }

    /**
     * Pools LinearLayouts. Every borrow goes through borrowLayout, which casts the pooled object
     * and passes it through prepareLayout, which returns it unchanged.
     */
    private class LayoutPool(private val context: Context): ObjectPool<Any>() {

        init {
            // The pool is filled in the constructor, so create() must not rely on anything set up
            // later.
            initPool()
        }

        override fun create(): Any = newLayout()

        protected fun newLayout() = LinearLayout(context)

        override fun borrowObject(): Any = borrowLayout()

        fun borrowLayout(): LinearLayout {
            val layout =  super.borrowObject() as LinearLayout
            return prepareLayout(layout)
        }

        private fun prepareLayout(layout: LinearLayout): LinearLayout {
            return layout
        }
    }
}
