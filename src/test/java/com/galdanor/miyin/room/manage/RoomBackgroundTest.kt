/*
 * Checks that the owner can change the room background in two ways. The first is ticking a tile in
 * the grid and pressing set. The second is opening a tile full screen and choosing use, with the
 * chosen result passed back to the grid screen by hand. After each change the test checks the
 * server's stored backId and the local RoomInfoCache, which is updated by the IM's room-info
 * notice. Between them, the two paths show that grid row n maps to background id n + 1.
 */
package com.galdanor.miyin.room.manage

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.RoomSteps
import com.galdanor.miyin.room.activity.RoomBgActivity
import com.galdanor.miyin.room.activity.RoomBgDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.MiYinServer

/** Job: choose the room's background (room settings → background: pick one in the grid or in the full-screen view), shown in the room. */
@RunWith(RobolectricTestRunner::class)
class RoomBackgroundTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // The server is started once for the class.
            AppRunner.startServer()
        }
    }

    @Test
    fun theOwnerSetsTheRoomBackground() {
        val room = RoomSteps.logInAndOpenMyRoom("13800006041", nick = "Owner")
        val owner = RoomSteps.uidOf("13800006041")
        val settings = ManageSteps.openSettings(room)
        settings.findViewById<View>(R.id.tv_setting_room_bg).performClick()
        val backgrounds = RoomSteps.next(settings, RoomBgActivity::class.java)
        // This waits until the grid holds five rows before indexing into it.
        val rows = ManageSteps.awaitRows(backgrounds.findViewById(R.id.recycler_view), 5)
        // The second row's label must match the server's name for that background.
        assertEquals("海滩", rows[1].findViewById<TextView>(R.id.tv_room_bg_name).text.toString())

        // in the grid: tick one, set it
        rows[2].findViewById<View>(R.id.cb_room_bg).performClick()
        // With rows[2] ticked, setting it stores backId 3 on the server.
        backgrounds.findViewById<View>(R.id.btn_room_bg_setting).performClick()
        AppRunner.settle { MiYinServer.withState { s -> s.rooms[owner]!!.backId } == 3 }
        assertEquals(3, MiYinServer.withState { s -> s.rooms[owner]!!.backId })
        // the room takes it (the IM's room-info notification)
        AppRunner.settle { RoomInfoCache.INSTANCE.room?.backId == 3 }
        // The cached picture path is built from the id, so id 3 ends in 3.png.
        assertTrue(RoomInfoCache.INSTANCE.room!!.backPic!!.endsWith("room/background/pict/3.png"))

        // full screen: open the second, use it
        ManageSteps.rows(backgrounds.findViewById(R.id.recycler_view))[1].performClick()
        // Tapping a row starts the detail screen; this waits for that start to be recorded.
        AppRunner.settle { shadowOf(backgrounds).peekNextStartedActivity() != null }
        // The peek keeps the pending request in the queue, so next() can still take it, and the
        // test keeps it to answer it later.
        val started = shadowOf(backgrounds).peekNextStartedActivityForResult()
        val detail = RoomSteps.next(backgrounds, RoomBgDetailActivity::class.java)
        detail.findViewById<View>(R.id.tv_use).performClick()
        // Choosing use finishes the detail screen with a result.
        assertTrue(detail.isFinishing)
        // Robolectric does not hand results back on its own, so the detail's result code and
        // intent are fed to the grid screen here; only then does the grid save the choice.
        shadowOf(backgrounds).receiveResult(started.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        // rows[1] maps to background 2.
        AppRunner.settle { MiYinServer.withState { s -> s.rooms[owner]!!.backId } == 2 }
        assertEquals(2, MiYinServer.withState { s -> s.rooms[owner]!!.backId })
        AppRunner.settle { RoomInfoCache.INSTANCE.room?.backId == 2 }
        assertEquals(backgrounds.getString(R.string.success), AppRunner.toastText())
        // All the screens opened are closed, top first.
        ManageSteps.finish(detail, backgrounds, settings, room)
    }
}
