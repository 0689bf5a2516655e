/*
 * Sends face results to the current chat room and throttles repeat sends. sendFace checks the
 * sender's queue position in the cached room info and sends a custom chat-room message carrying
 * the result. It then posts a RECEIVE_FACE event to roomEvents for local observers. For results
 * with indices, it also adds the message to the local message list after a delay. getFaceList
 * passes straight through to the init repository.
 */
package com.galdanor.lib_business.face

import android.arch.lifecycle.MutableLiveData
import android.os.Handler
import android.os.Looper
import android.support.annotation.MainThread
import cn.velrovo.utilscore.widget.ToastUtils
import com.galdanor.lib_business.BaseViewModel
import com.galdanor.lib_business.face.vo.FaceResultVo
import com.galdanor.lib_business.face.vo.FaceVo
import com.galdanor.lib_business.im.api.ChatRoomManager
import com.galdanor.lib_business.im.repository.NimRepository
import com.galdanor.lib_business.init.repository.AppInitRepository
import com.galdanor.lib_business.room.attachment.BaseMsgAttachment
import com.galdanor.lib_business.room.attachment.FaceAttachment
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.room.vo.RoomEvent
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage

class FaceViewModel constructor(
    private val appInitRepository: AppInitRepository,
    private val nimRepository: NimRepository
) : BaseViewModel() {

    private val roomEvents: MutableLiveData<RoomEvent?> = MutableLiveData()

    /**
     * Gate for sendFace; it is cleared for 2000 ms after a result with indices is sent, then set
     * back on the main looper.
     */
    private var canSend = true

    fun setCanSend(canSend: Boolean) {
        this.canSend = canSend
    }

    fun isCanSend(): Boolean {
        return canSend
    }

    @MainThread
    fun sendFace(faceResultVo: FaceResultVo) {
        if (!canSend) {
            return
        }
        // Only results with non-empty resultIndices start the cooldown. It starts before the room
        // and position checks, so it applies even when nothing is sent.
        if (faceResultVo.resultIndices.size > 0) {
            // block further sends for 2 s
            canSend = false
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(object : Runnable {
                override fun run() {
                    setCanSend(true)
                }
            }, 2000)
        }
        val roomVo = RoomInfoCache.INSTANCE.room
        if (roomVo != null) {
            val roomId = roomVo.roomId
            val position = RoomInfoCache.INSTANCE.getQueuePositionById(faceResultVo.uid)
            // Positions from -1 through 8 may send; any other position only shows the toast.
            if ((position >= -1) and (position <= 8)) {
                val attachment =
                    FaceAttachment(BaseMsgAttachment.getSecondRoomFace())
                attachment.faceResultVo = faceResultVo
                val message = ChatRoomMessageBuilder.createChatRoomCustomMessage(
                    roomId.toString(),
                    attachment
                )

                // The send is subscribed without handling its result.
                nimRepository.sendChatRoomMessage(message, false).subscribe()

                val event = RoomEvent().setEvent(RoomEvent.RECEIVE_FACE)
                    .setFaceResultVo(faceResultVo)
                // setValue requires the main thread, which matches the @MainThread contract.
                roomEvents.setValue(event)

                if (faceResultVo.resultIndices.size > 0) {
                    val handler = Handler(Looper.getMainLooper())
                    // After 1500 ms the same message is added to ChatRoomManager's local list.
                    handler.postDelayed(SendMessageTask(message), 1500)
                }
            } else {
                ToastUtils.showToast("请上麦再发表情！")
            }
        }
    }

    /**
     * Holds the message until the delayed post runs.
     */
    private class SendMessageTask(private val message: ChatRoomMessage) :
        Runnable {
        override fun run() {
            ChatRoomManager.instance.addMessages(message)
        }
    }

    fun getRoomEvents(): MutableLiveData<RoomEvent?>? {
        return roomEvents
    }

    fun getFaceList(): MutableLiveData<List<FaceVo>>? {
        return appInitRepository.loadFaceData()
    }
}
