/*
 * Checks two gift sends that fail. A second account is seated on mic 0 through the IM hooks, and
 * the sender's gold is set to 15 on the server. The test first sends with no receiver chosen and
 * expects the panel to stay open. It then sends a gift the server refuses and checks that gold,
 * diamonds, server records, room messages and the message list are all unchanged.
 */
package com.galdanor.miyin.gift

import android.view.View
import com.galdanor.lib_business.room.attachment.GiftAttachment
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.RoomSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.MiYinServer

/** Gifts that do not go: nobody chosen to receive it; too little gold for it (the server refuses). */
@RunWith(RobolectricTestRunner::class)
class GiftRefusedTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun noReceiverChosenAndTooLittleGold() {
        val room = RoomSteps.logInAndOpenMyRoom("13800000721", nick = "Ada")
        val me = RoomSteps.uidOf("13800000721")
        // The room id is read from the app's cache after the room is open, so it matches the chat
        // room that the hooks write to.
        val roomId = RoomInfoCache.INSTANCE.room!!.roomId
        val bo = MiYinServer.addAccount("13800000722", "secret", "Bo")
        GiftSteps.takeSeat(roomId, bo, "Bo", 0)
        // Bo must be known to be on the mic before the panel opens, or he is not offered as a
        // receiver.
        AppRunner.settle { RoomInfoCache.INSTANCE.isOnMicId(bo) }
        // Setting gold directly in the server's state makes the gift below cost more than the
        // sender has.
        GiftSteps.setGold(me, 15)

        // a gift but nobody to receive it: the panel says so and stays
        val panel = SendGiftTest.openGiftPanel(room)
        SendGiftTest.pickGift(panel, "玫瑰")
        // No receiver is picked, so the send is refused on the phone with a toast, and no request
        // is made.
        panel.findViewById<View>(R.id.btn_gift_send).performClick()
        assertEquals(room.getString(R.string.gift_choose_target), AppRunner.toastText())
        assertTrue(panel.isShowing)

        // Bo and a gift dearer than my 15 gold: the server refuses, nothing is taken or sent
        SendGiftTest.pickGift(panel, "棒棒糖")
        SendGiftTest.pickReceiver(panel, bo)
        panel.findViewById<View>(R.id.btn_gift_send).performClick()
        // Settling with no condition lets the refused request and its handling run before the
        // checks.
        AppRunner.settle(1500)
        // The panel closes even though the server refused, so its closing is not a sign that the
        // send succeeded.
        assertFalse(panel.isShowing)
        // Gold is still exactly 15 and Bo has 0 diamonds, so nothing was charged or credited.
        assertEquals(15L, GiftSteps.gold(me))
        assertEquals(0.0, GiftSteps.diamonds(bo), 0.0)
        // withState reads both lists together, so an empty result means no gift record and no bill
        // was written.
        assertTrue(MiYinServer.withState { it.giftRecords.isEmpty() && it.bills.isEmpty() })
        assertFalse(GiftSteps.roomMessages(roomId).any { it.attachment is GiftAttachment })
        // Message-list rows for a sent gift contain this text, so its absence means the room
        // showed no gift.
        assertFalse(GiftSteps.screenText(room).contains("送给"))
        RoomSteps.stop(room)
    }
}
