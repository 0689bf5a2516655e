package com.galdanor.miyin.others

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.activity.ChatRoomActivity
import com.galdanor.miyin.search.activity.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.MiYinServer

/** Job: search rooms (Discover → search: hot words, results, opening a found room). */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    /** Three rooms: two open ("Music Night" with two listeners, "Music Lounge"), one closed ("Late Talk"). */
    private fun rooms(): List<Long> {
        val owners = listOf("Luna", "Sky", "Moss").mapIndexed { i, nick -> MiYinServer.addAccount("1380000300$i", "pw", nick) }
        MiYinServer.withState { s ->
            s.newRoom(s.accounts[owners[0]]!!).apply { title = "Music Night"; onlineUids.addAll(listOf(1L, 2L)) }
            s.newRoom(s.accounts[owners[1]]!!).title = "Music Lounge"
            s.newRoom(s.accounts[owners[2]]!!).apply { title = "Late Talk"; valid = false }
        }
        return owners
    }

    private fun openSearch(phone: String): SearchActivity {
        val main = OthersSteps.logIn(phone, "Finder").get()
        OthersSteps.openDiscover(main).findViewById<View>(R.id.iv_tool_bar_right_icon).performClick()
        val search = OthersSteps.nextController(main, SearchActivity::class.java).get()
        AppRunner.settle(300)
        return search
    }

    @Test
    fun hotWordsAndAKeywordFindOpenRoomsAndAFoundRoomOpens() {
        val owners = rooms()
        val search = openSearch("13800003100")

        // hot words: the open rooms' titles, the fullest first
        val tags = search.findViewById<ViewGroup>(R.id.search_flow_layout)
        AppRunner.settle { tags.childCount > 0 }
        val words = (0 until tags.childCount).map { (OthersSteps.find(tags.getChildAt(it)) { v -> v is TextView } as TextView).text.toString() }
        assertEquals(listOf("Music Night", "Music Lounge"), words)

        // a hot word searches for itself
        tags.getChildAt(1).performClick()
        val list = search.findViewById<RecyclerView>(R.id.search_list)
        AppRunner.settle { list.visibility == View.VISIBLE && list.childCount == 1 }
        assertEquals("Music Lounge", search.findViewById<EditText>(R.id.et_search).text.toString())
        assertEquals(listOf("Sky"), OthersSteps.rows(list).map { OthersSteps.text(it, R.id.tv_nick) })

        // a typed keyword: both open rooms, not the closed one
        search.findViewById<EditText>(R.id.et_search).setText("music")
        search.findViewById<View>(R.id.tv_search_search).performClick()
        AppRunner.settle { list.childCount == 2 }
        val rows = OthersSteps.rows(list, 2)
        assertEquals(listOf("Luna", "Sky"), rows.map { OthersSteps.text(it, R.id.tv_nick) })
        assertEquals(View.GONE, tags.visibility)

        // a found room opens the room screen
        rows[0].performClick()
        val room = OthersSteps.nextIntent(search, ChatRoomActivity::class.java)
        assertEquals(owners[0].toString(), OthersSteps.extra(room, "roomUid"))
    }
}
