/*
 * Drives the room search screen against a test server that is started once for the class. The test
 * checks the hot-word tags, a search started from a tag, a typed keyword, opening a result row,
 * and a link routed to the search screen. Every step acts on the views of one SearchActivity and
 * reuses its tag layout and result list, so the steps must run in the order shown. Each action is
 * followed by AppRunner.settle on the expected state before the assertions read the views. The
 * owners list returned at the start is kept to check which room a found row opens.
 */
package com.galdanor.miyin.others

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.room.activity.ChatRoomActivity
import com.galdanor.miyin.search.activity.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job: search rooms (Discover → search: hot words, results, opening a found room; a link's word). */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // Runs once before any test in the class builds an activity. @JvmStatic is needed
            // because JUnit calls @BeforeClass methods as static methods.
            AppRunner.startServer()
        }
    }

    @Test
    fun hotWordsAndAKeywordFindOpenRoomsAndAFoundRoomOpens() {
        val owners = OthersSteps.searchRooms()
        val search = OthersSteps.openSearch("13800003100")

        // hot words: the open rooms' titles, the fullest first
        val tags = search.findViewById<ViewGroup>(R.id.search_flow_layout)
        AppRunner.settle { tags.childCount > 0 }
        // The word is read from the first TextView found inside each tag. Tag order matters,
        // because the assertion expects the fuller room's title first.
        val words = (0 until tags.childCount).map { (OthersSteps.find(tags.getChildAt(it)) { v -> v is TextView } as TextView).text.toString() }
        assertEquals(listOf("Music Night", "Music Lounge"), words)

        // a hot word searches for itself
        tags.getChildAt(1).performClick()
        val list = search.findViewById<RecyclerView>(R.id.search_list)
        // The wait needs both the list being visible and exactly one row. Otherwise the assertions
        // could read the list before the tag's search has filled it.
        AppRunner.settle { list.visibility == View.VISIBLE && list.childCount == 1 }
        assertEquals("Music Lounge", search.findViewById<EditText>(R.id.et_search).text.toString())
        assertEquals(listOf("Sky"), OthersSteps.rows(list).map { OthersSteps.text(it, R.id.tv_nick) })

        // a typed keyword: both open rooms, not the closed one
        search.findViewById<EditText>(R.id.et_search).setText("music")
        search.findViewById<View>(R.id.tv_search_search).performClick()
        // This search refills the same list, so the wait is on the row count changing from one to
        // two.
        AppRunner.settle { list.childCount == 2 }
        val rows = OthersSteps.rows(list, 2)
        assertEquals(listOf("Luna", "Sky"), rows.map { OthersSteps.text(it, R.id.tv_nick) })
        // The hot-word tags are hidden while results are shown.
        assertEquals(View.GONE, tags.visibility)

        // a found room opens the room screen
        rows[0].performClick()
        val room = OthersSteps.nextIntent(search, ChatRoomActivity::class.java)
        // The first row, Luna, must open the room keyed by the first owner returned at setup.
        assertEquals(owners[0].toString(), OthersSteps.extra(room, "roomUid"))

        // a link that names a word opens the search with that word searched
        Router.openSearch(search, "Night")
        // Router.openSearch starts a second SearchActivity from the current one. nextController
        // picks that activity up so it can be checked apart from search.
        val linked = OthersSteps.nextController(search, SearchActivity::class.java).get()
        AppRunner.settle { linked.findViewById<EditText>(R.id.et_search).text.isNotEmpty() }
        assertEquals("Night", linked.findViewById<EditText>(R.id.et_search).text.toString())
    }
}
