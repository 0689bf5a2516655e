/*
 * Opens and then closes a room for one account, then logs in as another user and opens that room.
 * The screen must show the owner's nick on an off-line card and keep the room pager hidden. The
 * server must not count me as in the room.
 */
package com.galdanor.miyin.room

import android.view.View
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.MiYinServer
import server.RoomEndpoints

/** Entering a room its owner has closed: the owner's off-line card, no entry. */
@RunWith(RobolectricTestRunner::class)
class ClosedRoomTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun aClosedRoomShowsTheOwnerOffline() {
        val owner = MiYinServer.addAccount("13800000532", "secret", "Eve")
        // Opening and then closing leaves a room that exists but is closed, which is the case
        // under test.
        RoomEndpoints.openRoomFor(owner)
        RoomEndpoints.closeRoomFor(owner)
        val main = RoomSteps.logIn("13800000531")
        val me = RoomSteps.uidOf("13800000531")
        val room = RoomSteps.openRoom(main, owner)
        // The safe calls allow for the off-line view not existing yet; the wait ends once it shows
        // a nick.
        AppRunner.settle { room.findViewById<TextView>(R.id.tv_room_offline_nick)?.text?.isNotEmpty() == true }

        assertEquals("Eve", room.findViewById<TextView>(R.id.tv_room_offline_nick).text.toString())
        assertEquals(View.GONE, room.findViewById<View>(R.id.room_view_pager).visibility)
        assertFalse(RoomSteps.serverHasUserIn(owner, me))
        RoomSteps.stop(room)
    }
}
