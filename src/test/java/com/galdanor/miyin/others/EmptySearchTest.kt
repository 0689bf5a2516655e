package com.galdanor.miyin.others

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.activity.ChatRoomActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An empty search (Discover → search, nothing typed), and one that finds nothing. */
@RunWith(RobolectricTestRunner::class)
class EmptySearchTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun anEmptySearchLooksForTheDefaultWordAndShowsNothingFound() {
        // Three rooms are seeded, and their titles do not contain the default word used below.
        OthersSteps.searchRooms()
        val search = OthersSteps.openSearch("13800003101")
        val root = search.findViewById<View>(R.id.search_root)
        val list = search.findViewById<RecyclerView>(R.id.search_list)

        // nothing typed: the search runs for the default word, which no room has
        search.findViewById<View>(R.id.tv_search_search).performClick()
        // Waits until the status layer shows its empty text, since the search runs asynchronously.
        AppRunner.settle { OthersSteps.statusText(root) == "暂无数据" }
        // The empty field is filled with the play_chat string, and that text is what was searched
        // for.
        assertEquals(search.getString(R.string.play_chat), search.findViewById<EditText>(R.id.et_search).text.toString())
        assertEquals("暂无数据", OthersSteps.statusText(root))
        assertEquals(0, list.childCount)

        // a word no room has: the same
        search.findViewById<EditText>(R.id.et_search).setText("jazz")
        search.findViewById<View>(R.id.tv_search_search).performClick()
        // A fixed wait is used here because the status text already shows the empty text, so
        // polling for it would end at once.
        AppRunner.settle(500)
        assertEquals("暂无数据", OthersSteps.statusText(root))
        assertEquals(0, list.childCount)
        assertNull(shadowOf(search).nextStartedActivity)
    }
}
