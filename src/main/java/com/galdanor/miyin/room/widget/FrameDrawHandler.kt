/*
 * Plays a face frame animation for each sender on the given Looper, with one timed message per
 * frame. A message whose arg1 equals MSG_DRAW carries a FaceDrawTask, which is stored in tasks by
 * its sender's hashCode and replaces any earlier task from the same sender. Every other message is
 * a frame tick whose what names the sender. Each tick builds a drawable for the current frame,
 * schedules the next tick after that frame's time and gives the drawable to the FrameListener,
 * which receives null once the frames run out.
 */
package com.galdanor.miyin.room.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.galdanor.lib_business.face.vo.FaceDrawTask
import com.galdanor.lib_business.face.vo.FaceVo
import com.galdanor.lib_business.face.vo.MyPoint
import java.lang.ref.WeakReference

/**
 * 表情帧动画的绘制Handler
 */
class FrameDrawHandler(looper: Looper, frameListener: FrameListener, private val width: Int, private val height: Int) :
    Handler(looper) {

    interface FrameListener {
        fun getContext(): Context
        fun onFrame(drawable: Drawable?, point: MyPoint)
    }

    /**
     * Held weakly; once the listener is gone each message is dropped and no new tick is scheduled,
     * so every animation stops.
     */
    private val listener: WeakReference<FrameListener> = WeakReference(frameListener)
    private val tasks: MutableList<FaceDrawTask> = mutableListOf()

    override fun handleMessage(msg: Message?) {
        msg ?: return
        val frameListener = listener.get() ?: return
        // Ticks are made with Message.obtain and leave arg1 at 0, so only messages that set arg1
        // to MSG_DRAW reach this branch.
        if(msg.arg1 == MSG_DRAW){
            val data = msg.data.getSerializable(FaceDrawTask.TAG) as FaceDrawTask
            // Senders are matched by hashCode only; a match drops the old task and clears that
            // sender's pending ticks before the new task is added.
            val task = tasks.firstOrNull { it.sender.hashCode() == data.sender.hashCode() }
            if (task != null) {
                tasks.remove(task)
                removeCallbacksAndMessages(task.sender.hashCode())
                removeMessages(task.sender.hashCode())
            }
            tasks.add(data)
            val sendMsg = Message.obtain()
            sendMsg.what = data.sender.hashCode()
            sendMsg.obj = data.sender.hashCode()
            sendMessageDelayed(sendMsg, if (task != null) 200 else 0) //替换同一发送者的任务时延迟200ms再开始
        }else{
            val task = tasks.firstOrNull { it.sender.hashCode() == msg.what }
            if (task != null) {
                // Past the last frame the task is removed and onFrame gets null, which ends this
                // sender's animation.
                if (task.current >= task.frames.size) {
                    tasks.remove(task)
                    return frameListener.onFrame(null, task.sender)
                }
                // A frame url may hold several comma-separated images; e.g. two urls with
                // DISPLAY_TYPE_FLOW give an ImageGridDrawable, while several urls with any other
                // display type give null.
                val timeDelay: Long = task.frames[task.current].time.toLong()
                val urls = task.frames[task.current].url.split(",")
                val drawable: Drawable? = if (urls.size > 1) {
                    when (task.faceVo.displayType) {
                        FaceVo.DISPLAY_TYPE_FLOW -> {
                            ImageGridDrawable(frameListener.getContext(), urls.toMutableList(), width, height)
                        }
                        FaceVo.DISPLAY_TYPE_OVERLAY -> {
                            OverlapImageDrawable(frameListener.getContext(), urls.toMutableList(), width, height)
                        }
                        else -> {
                            null
                        }
                    }
                } else {
                    SingleImageDrawable(frameListener.getContext(), urls[0], width, height)
                }
                //继续发下一个消息
                task.current++
                val sendMsg = Message.obtain()
                sendMsg.what = task.sender.hashCode()
                sendMsg.obj = task.sender.hashCode()
                // The next tick waits for this frame's time; frames of 100 and 150 ms show frame 0
                // at once, frame 1 after 100 ms, and send null after 250 ms.
                sendMessageDelayed(sendMsg, timeDelay)
                frameListener.onFrame(drawable, task.sender)
            }
        }
    }

    companion object {
        val MSG_DRAW = 1
    }

}
