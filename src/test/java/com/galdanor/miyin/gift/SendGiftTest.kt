/*
 * Drives a room owner through sending gifts with the gift panel, first to one seated user and then
 * to everyone on the mic, checking both what the app shows and what the fake server recorded. The
 * companion helpers chain together: openGiftPanel taps the room's gift icon, waits for the gift
 * list and lays it out, after which pickGift and pickReceiver click the wanted rows. The one test
 * uses the gold, diamond and record state kept by MiYinServer across both sendings, so its
 * expected numbers build on each other. It ends by recreating the room with the panel open and
 * checking the panel comes back with its gifts.
 */
package com.galdanor.miyin.gift

import android.app.Dialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.opensource.svgaplayer.SVGAImageView
import android.widget.TextView
import com.galdanor.lib_business.room.attachment.GiftAttachment
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.RoomSteps
import com.galdanor.miyin.room.adapter.AvatarAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import server.Bill
import server.MiYinServer

/** Job: in my room, send a gift to one user on the mic, then one to everyone on the mic. */
@RunWith(RobolectricTestRunner::class)
class SendGiftTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }

        /** Room screen → gift icon → the gift panel, its gifts listed. */
        fun openGiftPanel(room: android.app.Activity): Dialog {
            // The latest dialog from before the tap, handed to GiftSteps.shownDialog as the point
            // to compare against.
            val before = ShadowDialog.getLatestDialog()
            room.findViewById<View>(R.id.iv_room_gift).performClick()
            val panel = GiftSteps.shownDialog(before)
            // Elvis binds tighter than the comparison here, so this reads (itemCount ?: 0) > 0: a
            // list with no adapter yet counts as empty and the wait goes on.
            AppRunner.settle { panel.findViewById<RecyclerView>(R.id.rv_gift_list).adapter?.itemCount ?: 0 > 0 }
            // RecyclerView only creates its row views during a layout pass, so the panel is laid
            // out before any row is searched.
            GiftSteps.layOut(panel.window!!.decorView)
            return panel
        }

        fun pickGift(panel: Dialog, name: String) {
            // Every gift cell in the list is searched and the first whose name matches is clicked;
            // a name not in the list fails with NoSuchElementException from first.
            GiftSteps.find(panel.findViewById(R.id.rv_gift_list)) { it.id == R.id.cl_gift_layout }
                .first { it.findViewById<TextView>(R.id.tv_gift_name).text == name }.performClick()
        }

        fun pickReceiver(panel: Dialog, uid: Long) {
            val avatars = panel.findViewById<RecyclerView>(R.id.rv_gift_avatar)
            // Only direct children of the avatar list are rows; each row's view holder is asked
            // for its member, whose account is a string, hence the uid is compared as text.
            GiftSteps.find(avatars) { it.parent === avatars }
                .first { (avatars.getChildViewHolder(it) as AvatarAdapter.ViewHolder).member?.account == uid.toString() }
                .performClick()
        }
    }

    @Test
    fun giftToOneUserOnTheMicThenToEveryoneOnTheMic() {
        var room = RoomSteps.logInAndOpenMyRoom("13800000701", nick = "Ada")
        val me = RoomSteps.uidOf("13800000701")
        val roomId = RoomInfoCache.INSTANCE.room!!.roomId
        // The sender starts with 2000 gold, the base of every balance asserted below.
        GiftSteps.setGold(me, 2000)
        val bo = MiYinServer.addAccount("13800000702", "secret", "Bo")
        val cy = MiYinServer.addAccount("13800000703", "secret", "Cy")
        GiftSteps.takeSeat(roomId, bo, "Bo", 0)
        GiftSteps.takeSeat(roomId, cy, "Cy", 1)
        // Cy takes the later seat, so waiting for Cy to show as on the mic in the app's room cache
        // means both seats are known before the panel opens.
        AppRunner.settle { RoomInfoCache.INSTANCE.isOnMicId(cy) }

        // one rose to Bo
        var panel = openGiftPanel(room)
        pickGift(panel, "玫瑰")
        pickReceiver(panel, bo)
        panel.findViewById<View>(R.id.btn_gift_send).performClick()
        AppRunner.settle { GiftSteps.roomMessages(roomId).any { it.attachment is GiftAttachment } }
        // The rose costs 10 gold: 2000 - 10 = 1990.
        assertEquals(2000L - 10, GiftSteps.gold(me))
        // Bo receives 6 diamonds for a 10-gold rose, that is 60% of the price.
        assertEquals(6.0, GiftSteps.diamonds(bo), 0.001)
        // A gift to one receiver carries giftOneResultVo in the room message's attachment; the
        // all-on-mic sending below carries giftMulResultVo instead.
        val one = (GiftSteps.roomMessages(roomId).last().attachment as GiftAttachment).giftOneResultVo!!
        assertEquals(bo, one.targetUid)
        assertEquals("玫瑰", one.giftName)
        AppRunner.settle { GiftSteps.screenText(room).contains("Ada 送给 Bo") }
        assertTrue(GiftSteps.screenText(room), GiftSteps.screenText(room).contains("Ada 送给 Bo"))

        // a crown (it has an animation) to everyone on the mic
        val shown = ArrayList<View>()
        // Every child added to the animation container is kept in the list, and removals are
        // ignored, so a view that finished playing and was taken away still counts.
        room.findViewById<ViewGroup>(R.id.rfv_svga_fireworks_animation).setOnHierarchyChangeListener(
            object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View, child: View) { shown.add(child) }
                override fun onChildViewRemoved(parent: View, child: View) {}
            })
        panel = openGiftPanel(room)
        pickGift(panel, "皇冠")
        // The select-all control picks every seated user, here Bo and Cy.
        panel.findViewById<View>(R.id.tv_gift_select_all).performClick()
        panel.findViewById<View>(R.id.btn_gift_send).performClick()
        AppRunner.settle { GiftSteps.roomMessages(roomId).count { it.attachment is GiftAttachment } == 2 }
        val all = (GiftSteps.roomMessages(roomId).last().attachment as GiftAttachment).giftMulResultVo!!
        assertEquals(setOf(bo, cy), all.targetUids.toSet())
        // Two receivers at 520 gold each: 2000 - 10 - 1040 = 950.
        assertEquals(2000L - 10 - 2 * 520, GiftSteps.gold(me))
        // 60% of 520 is 312, added to the 6 Bo already had: 318.
        assertEquals(6.0 + 312, GiftSteps.diamonds(bo), 0.001)
        assertEquals(312.0, GiftSteps.diamonds(cy), 0.001)
        // the room plays the gift's animation (the SVGA stand-in) with its banner, and lists the gift
        val banner = { shown.flatMap { v -> GiftSteps.find(v) { it.id == R.id.tv_gift_num && (it as TextView).text == "皇冠 X1" } } }
        // The wait needs both the banner text and the animation view, as either may appear first.
        AppRunner.settle { banner().isNotEmpty() && shown.any { it is SVGAImageView } }
        assertTrue(banner().isNotEmpty())
        assertTrue(shown.any { it is SVGAImageView })
        AppRunner.settle { GiftSteps.screenText(room).contains("Ada 送给 麦上所有人") }
        assertTrue(GiftSteps.screenText(room).contains("Ada 送给 麦上所有人"))

        // the server's records: three gifts in my room, one bill out per sending, one in per receiver
        MiYinServer.withState { s ->
            assertEquals(listOf(bo to 1, bo to 3, cy to 3), s.giftRecords.map { it.toUid to it.giftId })
            assertTrue(s.giftRecords.all { it.fromUid == me && it.roomUid == me })
            // Bills count sendings, not receivers: two out for me although there are three gift
            // records.
            assertEquals(2, s.bills.count { it.uid == me && it.kind == Bill.GIFT_OUT })
            assertEquals(2, s.bills.count { it.uid == bo && it.kind == Bill.GIFT_IN })
        }

        // turned sideways with the panel open: it comes back with its gifts
        openGiftPanel(room)
        room = RoomSteps.recreate(room)
        // Looked up afresh on each call, because the recreated screen builds a new dialog whose
        // owner is the new activity.
        val giftPanel = { ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && it.ownerActivity === room && it.findViewById<View>(R.id.rv_gift_list) != null } }
        AppRunner.settle { giftPanel()?.findViewById<RecyclerView>(R.id.rv_gift_list)?.adapter?.itemCount ?: 0 > 0 }
        assertTrue(giftPanel()!!.findViewById<RecyclerView>(R.id.rv_gift_list).adapter!!.itemCount > 0)
        // Pauses and stops the recreated screen, the one RoomSteps now tracks.
        RoomSteps.stop(room)
    }
}
