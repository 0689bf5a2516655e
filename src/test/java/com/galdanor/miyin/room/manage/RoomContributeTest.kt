/*
 * Checks the room's contribution ranking against gift records put straight into the server state.
 * Two senders give gifts in the owner's room, and one more record points at another account's room
 * and must be ignored. The owner then opens the room's leftmost page. There the test checks the
 * ranking order, each sender's total and the profile screen a row opens.
 */
package com.galdanor.miyin.room.manage

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.RoomSteps
import com.galdanor.miyin.room.chat.RoomContributeFragment
import com.galdanor.miyin.user.activity.UserActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.GiftRecord
import server.MiYinServer

/** Job: the room's contribution ranking (the room's left page): the gifts sent in the room per sender; a row opens the sender. */
@RunWith(RobolectricTestRunner::class)
class RoomContributeTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // The server is started once for the class.
            AppRunner.startServer()
        }
    }

    @Test
    fun theRankingSumsTheGiftsSentInTheRoom() {
        // These accounts are only created on the server; only the owner logs in later.
        val owner = MiYinServer.addAccount("13800006031", "secret", "Owner")
        val small = MiYinServer.addAccount("13800006032", "secret", "Small")
        val big = MiYinServer.addAccount("13800006033", "secret", "Big")
        // The records are written before login, so the ranking reads them on its first load.
        MiYinServer.withState { s ->
            s.giftRecords.add(GiftRecord(small, owner, owner, 1, "Rose", "", 1, 10, 10.0))
            s.giftRecords.add(GiftRecord(big, owner, owner, 2, "Car", "", 1, 300, 300.0))
            // Small's two records in the owner's room add up to 10 + 50 = 60; the 900 record below
            // is for Big's room and is left out.
            s.giftRecords.add(GiftRecord(small, owner, owner, 1, "Rose", "", 5, 50, 50.0))
            // sent elsewhere: not this room's
            s.giftRecords.add(GiftRecord(small, big, big, 1, "Rose", "", 90, 900, 900.0))
        }
        val room = RoomSteps.logInAndOpenMyRoom("13800006031")
        // Page 0 is where the contribution fragment sits.
        room.selectPage(0)

        // The fragment's view must exist, because view!! throws otherwise.
        val page = room.supportFragmentManager.fragments.filterIsInstance<RoomContributeFragment>().first().view!!
        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        val rows = ManageSteps.awaitRows(list, 2)
        // With rows present, the no-data label is hidden.
        assertEquals(View.GONE, page.findViewById<View>(R.id.tv_room_consume_no_data).visibility)
        // Rows come in descending order of total, so Big (300) comes before Small (60).
        assertEquals("Big", rows[0].findViewById<TextView>(R.id.tv_room_consume_nick).text.toString())
        assertEquals("300", rows[0].findViewById<TextView>(R.id.tv_room_consume_coin).text.toString())
        assertEquals("Small", rows[1].findViewById<TextView>(R.id.tv_room_consume_nick).text.toString())
        assertEquals("60", rows[1].findViewById<TextView>(R.id.tv_room_consume_coin).text.toString())

        // a row opens the sender's profile
        rows[0].performClick()
        // Tapping a row starts the profile screen; this waits until that start is recorded.
        AppRunner.settle { shadowOf(room).peekNextStartedActivity() != null }
        val intent = shadowOf(room).peekNextStartedActivity()
        assertEquals(UserActivity::class.java.name, intent.component!!.className)
        // The uid is accepted whether the extra was put as a Long or as a String. The value is -1
        // if it is neither, and the assertion then fails.
        assertEquals(big, intent.getLongExtra("uid", intent.getStringExtra("uid")?.toLong() ?: -1L))
        ManageSteps.finish(room)
    }
}
