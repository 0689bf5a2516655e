/*
 * Sends an animated face from the room screen and checks what follows. sendFace opens the face
 * dialog, waits for its face views, lays them out and clicks the face with the given name. The
 * test waits for the face list, sends the dice face and reads its result from the room's message
 * history. It checks that frames draw in the animation view, that a second send during the roll is
 * refused, and that after 1600 ms of looper time the result appears in the message list.
 */
package com.galdanor.miyin.gift

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galdanor.lib_business.face.FaceManager
import com.galdanor.lib_business.room.attachment.FaceAttachment
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.RoomSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Job: in my room, send an animated face (the dice): it plays over my seat and its result shows in
 * the message list; a second face while the first still plays is refused (FaceViewModel.canSend).
 */
@RunWith(RobolectricTestRunner::class)
class SendFaceTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }

        /** Room screen → emoji icon → the face panel → the face called [name]. */
        fun sendFace(room: android.app.Activity, name: String) {
            // The earlier dialog is kept so shownDialog waits for the panel this click opens.
            val before = ShadowDialog.getLatestDialog()
            room.findViewById<View>(R.id.iv_room_emoji).performClick()
            val panel = GiftSteps.shownDialog(before)
            // Face views are added to the panel after it shows, so it is laid out only once they
            // exist.
            AppRunner.settle { GiftSteps.find(panel.window!!.decorView) { it.id == R.id.face_layout }.isNotEmpty() }
            GiftSteps.layOut(panel.window!!.decorView)
            // `first` throws NoSuchElementException when no face has this name.
            GiftSteps.find(panel.window!!.decorView) { it.id == R.id.face_layout }
                .first { it.findViewById<TextView>(R.id.face_name).text == name }.performClick()
        }
    }

    @Test
    fun diceRollsOverMySeatAndItsResultIsListedASecondTooSoonIsRefused() {
        val room = RoomSteps.logInAndOpenMyRoom("13800000711", nick = "Ada")
        val roomId = RoomInfoCache.INSTANCE.room!!.roomId
        // the face list (from /app/init, decrypted with the face key) and its pictures (the zip) are in
        AppRunner.settle(10000) { FaceManager.getInstance().faces != null }

        sendFace(room, "骰子")
        AppRunner.settle { GiftSteps.roomMessages(roomId).any { it.attachment is FaceAttachment } }
        // Taking the last message assumes the face message is the newest in the room's history.
        val result = (GiftSteps.roomMessages(roomId).last().attachment as FaceAttachment).faceResultVo!!
        // The test expects a single result index between 4 and 9 for face 17, the dice.
        assertEquals(17, result.faceId)
        assertEquals(1, result.resultIndices.size)
        assertTrue(result.resultIndices[0] in 4..9)
        // the dice's frames play over my seat
        val anim = room.findViewById<View>(R.id.rav_anim)
        // The frames count as playing once some ImageView under rav_anim has a drawable.
        AppRunner.settle { GiftSteps.find(anim) { it is ImageView && it.drawable != null }.isNotEmpty() }
        assertTrue(GiftSteps.find(anim) { it is ImageView && it.drawable != null }.isNotEmpty())

        // a second face at once, while the dice still rolls: refused, nothing sent
        sendFace(room, "骰子")
        // Only one face message exists afterwards, so the refused send reached neither the server
        // nor the room.
        assertEquals("不能发送太快哦！", AppRunner.toastText())
        assertEquals(1, GiftSteps.roomMessages(roomId).count { it.attachment is FaceAttachment })

        // once rolled, the result is listed in the room's messages
        GiftSteps.passTime(1600)
        // The result row only appears after the roll, which passTime above lets run.
        AppRunner.settle { GiftSteps.screenText(room).contains("Ada 出 ") }
        // The message string makes a failure print the whole message list.
        assertTrue(GiftSteps.screenText(room), GiftSteps.screenText(room).contains("Ada 出 "))
        RoomSteps.stop(room)
    }
}
