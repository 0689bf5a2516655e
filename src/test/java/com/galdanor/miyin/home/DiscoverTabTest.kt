/*
 * Seeds three gift records on the server, logs a fresh user in, opens the Discover tab and checks
 * what it builds from those gifts: how many slots of each rank preview are filled, the lines of
 * the ticker's first page, and where each tapped item leads. Every account uses its own phone
 * number, made from a distinct n or given in full. Started activities are read through
 * HomeSteps.started, which consumes one intent per call, so each click that starts a screen is
 * followed by exactly one read.
 */
package com.galdanor.miyin.home

import android.view.View
import android.widget.ViewFlipper
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.rank.RankActivity
import com.galdanor.miyin.room.activity.ChatRoomActivity
import com.galdanor.miyin.search.activity.SearchActivity
import com.galdanor.miyin.user.activity.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.GiftRecord
import server.MiYinServer

/** Job: the Discover tab: rank previews and the news ticker from the gifts sent (discover/home), its links to rooms, users, ranks and search. */
@RunWith(RobolectricTestRunner::class)
class DiscoverTabTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun ranksAndNewsFromTheGiftsSentAndTheirLinks() {
        val rich1 = MiYinServer.addAccount("13900000041", "pw", "土豪甲")
        val rich2 = MiYinServer.addAccount("13900000042", "pw", "土豪乙")
        // ownerWithRoom(43) gives the phone 13900000043, next to the 41, 42 and 44 used by
        // addAccount. It answers the owner's uid, which is also the uid of the room it opens.
        val star1 = HomeSteps.ownerWithRoom(43, "主播甲")
        val star2 = MiYinServer.addAccount("13900000044", "pw", "主播乙")
        // The records are dated a minute back and a second apart, so the latest-first order of the
        // ticker is fixed: t+2000, then t+1000, then t.
        val t = System.currentTimeMillis() - 60_000
        // Sums behind the expectations below: rich1's 40 is 30 + 10 from the eighth argument,
        // star2's 55 is 50 + 5 from the ninth, and star1's room gets 30 + 10 from the two records
        // that name it in the third argument; the car's record has a null room, so the room rank
        // counts one room only.
        MiYinServer.withState { s ->
            s.giftRecords.add(GiftRecord(rich1, star1, star1, 1, "玫瑰", "", 3, 30, 15.0, t))
            s.giftRecords.add(GiftRecord(rich2, star2, null, 2, "跑车", "", 1, 100, 50.0, t + 1000))
            s.giftRecords.add(GiftRecord(rich1, star2, star1, 3, "棒棒糖", "", 1, 10, 5.0, t + 2000))
        }
        val (_, main) = HomeSteps.logIn(45)
        HomeSteps.tab(main, R.id.main_tab_discover)
        val flipper = main.findViewById<ViewFlipper>(R.id.vf_discover_dynamic)
        // The ticker is filled from the server's answer; a child in the ViewFlipper shows the
        // discover data has arrived, so the checks below do not run before the request ends.
        AppRunner.settle { flipper.childCount > 0 }

        // rich: 土豪乙 (100) then 土豪甲 (40); star: 主播乙 (55) then 主播甲 (15); room: 主播甲's (40)
        val shown = { id: Int -> main.findViewById<View>(id).visibility == View.VISIBLE }
        // Two distinct senders and two receivers fill only two slots per rank, so the third avatar
        // stays hidden; the room rank has a single room, so only its first slot shows.
        assertEquals(listOf(true, true, false), listOf(R.id.iv_rank_start_first, R.id.iv_rank_start_second, R.id.iv_rank_start_third).map(shown))
        assertEquals(listOf(true, true, false), listOf(R.id.iv_rank_heroic_first, R.id.iv_rank_heroic_second, R.id.iv_rank_heroic_third).map(shown))
        assertEquals(listOf(true, false, false), listOf(R.id.iv_rank_room_first, R.id.iv_rank_room_second, R.id.iv_rank_room_third).map(shown))

        // the news, latest first
        val page = flipper.getChildAt(0)
        val news = listOf("土豪甲: 送给 主播乙 棒棒糖x1", "土豪乙: 送给 主播乙 跑车x1", "土豪甲: 送给 主播甲 玫瑰x3")
        // viewWithText matches shown views only, so each line must be on the flipper's first page;
        // a missing line gives the text "null" and a failed equality rather than a crash.
        news.forEach { assertEquals(it, viewWithText(page, it)?.text.toString()) }
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_no_dynamic).visibility)

        // a gift sent in a room opens that room; one sent elsewhere opens nothing
        viewWithText(page, news[0])!!.performClick()
        val room = HomeSteps.started(main)
        assertEquals(ChatRoomActivity::class.java.name, room.component?.className)
        assertEquals(star1, room.getLongExtra("roomUid", 0))
        // news[1] is the car, whose record has no room; after a short settle, no activity may have
        // been started.
        viewWithText(page, news[1])!!.performClick()
        AppRunner.settle(200)
        assertNull(shadowOf(main).nextStartedActivity)

        // the top rich user's avatar opens the profile; the titles open the rank lists; the icon the search
        main.findViewById<View>(R.id.iv_rank_start_first).performClick()
        val profile = HomeSteps.started(main)
        assertEquals(UserActivity::class.java.name, profile.component?.className)
        // rich2 heads the rich rank with 100, so the first avatar opens rich2's profile; the extra
        // is compared as a string, so its stored type does not matter.
        assertEquals(rich2.toString(), profile.extras!!.get("uid").toString())
        // Each rank title opens RankActivity with its own dataType, "1", "2" and "3" for rich,
        // star and room.
        for ((id, type) in listOf(R.id.tv_rank_start to "1", R.id.tv_rank_heroic to "2", R.id.tv_rank_room to "3")) {
            main.findViewById<View>(id).performClick()
            val rank = HomeSteps.started(main)
            assertEquals(RankActivity::class.java.name, rank.component?.className)
            assertEquals(type, rank.extras!!.get("dataType").toString())
        }
        main.findViewById<View>(R.id.tv_rank_room).rootView.findViewById<View>(R.id.iv_tool_bar_right_icon)
        // The search icon is looked up inside DiscoverFragment's view because main.findViewById
        // returns the first view with that id, which can be another tab's toolbar icon (on home it
        // opens the user's room).
        val discover = main.supportFragmentManager.fragments.first { it is com.galdanor.miyin.home.fragment.DiscoverFragment }
        discover.view!!.findViewById<View>(R.id.iv_tool_bar_right_icon).performClick()
        assertEquals(SearchActivity::class.java.name, HomeSteps.started(main).component?.className)
    }
}
