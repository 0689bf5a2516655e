/*
 * Opens 13 rooms, puts two users in one of them, and checks that home/hot sorts that room first,
 * serves 12 rooms per page as the list scrolls, and returns to page one on a pull to refresh.
 * Titles are read through HomeSteps.roomTitles, which sees laid-out rows only, hence the tall
 * screen qualifier. Taps are checked through the intents the main screen starts.
 */
package com.galdanor.miyin.home

import android.view.View
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.activity.ChatRoomActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import server.MiYinServer

/** Job: the home tab's hot room list (home/hot), its pages, pull to refresh, and a tap opening a room. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class HomeListTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun hotRoomsPageByPageMostPeopleFirstRefreshAndOpenARoom() {
        // 13 rooms: one page of 12 and one of 1; the room with people in it comes first
        val owners = (1..13).map { HomeSteps.ownerWithRoom(it, "主播%02d".format(it)) }
        // owners[6] is 主播07's; adding owners[0] and owners[1] to its onlineUids gives it two
        // people while every other room has none.
        MiYinServer.withState { s -> s.rooms[owners[6]]!!.onlineUids.addAll(listOf(owners[0], owners[1])) }
        val (me, main) = HomeSteps.logIn(1)
        AppRunner.settle { HomeSteps.roomTitles(main).isNotEmpty() }
        // Worked order: [7, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13]; the first page is its first
        // 12, ending at 12, and 13 is left for page two.
        val expected = listOf(7) + (1..13).filter { it != 7 }
        assertEquals(expected.take(12).map { "主播%02d的房间".format(it) }, HomeSteps.roomTitles(main))

        val refresh = main.findViewById<View>(R.id.swipe_refresh)
        // A negative dy drags up, scrolling the list to its end, which asks for page two holding
        // the one remaining room, 13.
        HomeSteps.drag(refresh, -600f)
        AppRunner.settle { HomeSteps.roomTitles(main).size == 13 }
        assertEquals(expected.map { "主播%02d的房间".format(it) }, HomeSteps.roomTitles(main))

        // pull to refresh: page 1 again, with a room opened meanwhile
        HomeSteps.ownerWithRoom(14, "主播14")
        // Room 14 is empty, so it sorts after the others: (expected + 14).take(12) equals the
        // first page, and the refresh shrinks the list from 13 titles back to 12.
        HomeSteps.drag(refresh, 600f)
        AppRunner.settle { HomeSteps.roomTitles(main).size == 12 }
        assertEquals((expected + 14).take(12).map { "主播%02d的房间".format(it) }, HomeSteps.roomTitles(main))

        // a tap on a room opens its room screen
        main.findViewById<View>(R.id.recycler_view).let { list ->
            val cells = ArrayList<View>()
            // single() also checks that exactly one cell shows this title; the click goes to the
            // text's parent, the cell.
            list.findViewsWithText(cells, "主播03的房间", View.FIND_VIEWS_WITH_TEXT)
            (cells.single().parent as View).performClick()
        }
        val intent = HomeSteps.started(main)
        assertEquals(ChatRoomActivity::class.java.name, intent.component?.className)
        // 主播03 is owners[2], and a room's uid is its owner's uid.
        assertEquals(owners[2], intent.getLongExtra("roomUid", 0))

        // the + icon opens the user's own room
        main.findViewById<View>(R.id.iv_tool_bar_right_icon).performClick()
        val own = HomeSteps.started(main)
        assertEquals(ChatRoomActivity::class.java.name, own.component?.className)
        assertEquals(me, own.getLongExtra("roomUid", 0))
    }
}
