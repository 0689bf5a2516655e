/*
 * Runs one fresh user through the empty states of three tabs, then stops the server so a home/hot
 * refresh fails, and restarts it to check the retry. The tall screen qualifier gives the list room
 * for more rows, which matters because HomeSteps.roomTitles reads laid-out rows only. Status texts
 * are found by their string resources, and viewWithText finds shown views only, so a null result
 * means that status is not on screen.
 */
package com.galdanor.miyin.home

import android.view.View
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.HomeEndpoints
import server.MiYinServer

/** The tabs with nothing to show (no rooms, no gifts, no chats), and a failed home/hot retried. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class HomeEmptyAndErrorsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun emptyTabsThenAFailedRefreshRetried() {
        // The empty home list relies on the server holding no rooms yet; the one room is opened
        // only after the restart.
        val (_, main) = HomeSteps.logIn(61)
        val root = main.window.decorView
        val empty = main.getString(cn.velrovo.utilscore.R.string.util_core_status_empty)
        val noNetwork = main.getString(cn.velrovo.utilscore.R.string.util_core_status_no_network)
        // home: no rooms
        AppRunner.settle { viewWithText(root, empty) != null }
        assertNotNull(viewWithText(root, empty))
        assertEquals(emptyList<String>(), HomeSteps.roomTitles(main))
        // discover: no news
        HomeSteps.tab(main, R.id.main_tab_discover)
        // The news hint showing means discover answered with no gifts; the flipper and the first
        // rich avatar are then hidden.
        AppRunner.settle { main.findViewById<View>(R.id.tv_no_dynamic).isShown }
        assertEquals(View.GONE, main.findViewById<View>(R.id.vf_discover_dynamic).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.iv_rank_start_first).visibility)
        // messages: no chats
        HomeSteps.tab(main, R.id.main_tab_msg)
        AppRunner.settle { main.findViewById<View>(R.id.message_list_empty_hint).isShown }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.message_list_empty_hint).visibility)

        // home/hot fails (the server is down): pull to refresh shows the retry view
        HomeSteps.tab(main, R.id.main_tab_home)
        // The port is kept so the restarted server listens where the app already sends its
        // requests.
        val port = MiYinServer.port()
        MiYinServer.stop()
        // A positive dy drags down, which is the pull to refresh; with the server stopped the
        // request fails and the no-network status replaces the list.
        HomeSteps.drag(main.findViewById(R.id.swipe_refresh), 600f)
        AppRunner.settle { viewWithText(root, noNetwork) != null }
        assertNotNull(viewWithText(root, noNetwork))
        // back up, with a room open: a tap on the retry view loads it
        MiYinServer.start(port)
        // The room is opened after the restart, so the retried request must return exactly this
        // one room.
        val owner = MiYinServer.addAccount("13900000062", "pw", "主播62")
        HomeEndpoints.openRoom(owner)
        (viewWithText(root, noNetwork)!!.parent as View).performClick()
        AppRunner.settle { HomeSteps.roomTitles(main).isNotEmpty() }
        assertEquals(listOf("主播62的房间"), HomeSteps.roomTitles(main))
        // Once the list has a room, neither the no-network nor the empty status may still show.
        assertNull(viewWithText(root, noNetwork))
        assertNull(viewWithText(root, empty))
    }
}
