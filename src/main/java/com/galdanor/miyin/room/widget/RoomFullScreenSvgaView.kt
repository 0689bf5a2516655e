/*
 * Plays queued SVGA animations one at a time in a full-screen view. showBubble appends each url to
 * pendingUrls and posts a load message to SvgaMessageHandler only when the queue was empty. The
 * handler loads and plays that url through drawSvgaInternal. When the animation finishes or the
 * load fails, the head url is dropped and a load for the next url is posted, so the queue drains
 * in arrival order.
 */
package com.galdanor.miyin.room.widget

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Message
import android.support.annotation.MainThread
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGADrawable
import java.lang.ref.WeakReference

class RoomFullScreenSvgaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : OkSvgaImageView(context, attrs, defStyleAttr), AnimManager.BubbleView {

    /**
     * Loads the video entity for each url, and is released when the view leaves the window.
     */
    private val svgaLoader = SvgaCache()

    /**
     * Created on the constructing thread, so load messages run on that thread's looper.
     */
    private val handler = SvgaMessageHandler(this)

    // Urls waiting to be played; the head is the one currently playing
    private val pendingUrls = ArrayList<String>()

    /**
     * Only the first url of an idle queue triggers a load; later ones wait for the end action.
     * Example: A arrives on an empty queue, so a load for A is posted and the queue is [A]. Then B
     * arrives, the queue becomes [A, B] and nothing is posted. When A finishes, A is removed and B
     * is posted.
     */
    @MainThread
    override fun showBubble(svgaUrl: String, unique: Boolean, nameOne: String?, nameTwo: String?, imageUrlOne: String?, imageUrlTwo: String?, status: Int) {
        if (pendingUrls.size == 0) {
            postLoadMessage(svgaUrl)
        }
        pendingUrls.add(svgaUrl)
    }

    private fun postLoadMessage(url: String) {
        // arg1 tags the message as a load, and obj carries the url that the handler casts back to
        // String.
        val message = Message.obtain()
        message.arg1 = SvgaMessageHandler.getLoadWhat()
        message.obj = url
        handler.sendMessage(message)
    }

    /**
     * On success, plays the entity once through a new drawable and clears it when stopped.
     * onFinished runs endAction. On failure, endAction runs at once, so the queue still advances
     * past a url that can't be loaded.
     */
    private fun drawSvgaInternal(url: String, endAction: () -> Unit) {
        svgaLoader.loadVideo(context, url, success = { videoEntity ->
            val drawable = SVGADrawable(videoEntity)
            loops = 1
            setImageDrawable(drawable)
            startAnimation()
            clearsAfterStop = true
            callback = object : SVGACallback {
                override fun onFinished() = endAction.invoke()
                override fun onPause() {
                }
                override fun onRepeat() {
                }
                override fun onStep(frame: Int, percentage: Double) {
                }
            }
        }, failed = {
            endAction.invoke()
        })
    }

    @SuppressLint("MissingSuperCall")
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        svgaLoader.release()
    }

    init {
        // Returns the insets unchanged, which replaces the view's default inset handling.
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, windowInsets -> windowInsets }
    }

    private class SvgaMessageHandler(view: RoomFullScreenSvgaView) : Handler() {
        /**
         * Held weakly so a pending message does not keep a detached view alive.
         */
        private val viewRef: WeakReference<RoomFullScreenSvgaView?> = WeakReference(view)
        override fun handleMessage(message: Message?) {
            if (message == null) {
                return
            }
            viewRef.get()?.run {
                when (message.arg1) {
                    // End action: the guard keeps removeAt from running on an empty list. The head
                    // removed is the url that just played, and the new head, if any, is posted
                    // next.
                    loadWhat -> this.drawSvgaInternal(message.obj as String, endAction = {
                        viewRef.get()!!.pendingUrls.run {
                            if (this.size > 0) {
                                this.removeAt(0)
                            }
                            if (this.size > 0) {
                                viewRef.get()!!.postLoadMessage(this[0])
                            }
                        }
                    })
                }
            }
        }

        companion object {
            private const val loadWhat = 1
            /**
             * Exposes the private tag so the outer class can mark the messages it posts.
             */
            fun getLoadWhat(): Int = loadWhat
        }
    }

}
