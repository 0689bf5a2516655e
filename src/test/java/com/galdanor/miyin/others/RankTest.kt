package com.galdanor.miyin.others

import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.rank.RankActivity
import com.galdanor.miyin.user.activity.UserActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.GiftRecord
import server.MiYinServer

/** Job: the rank lists (Discover → rich / star / room list, today / this week / this month), from the gifts sent. */
@RunWith(RobolectricTestRunner::class)
class RankTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    /**
     * The timestamp goes back daysAgo whole days, and the 24L keeps the sum in Long: 40 days is
     * 3,456,000,000 ms, which overflows an Int.
     */
    private fun gift(from: Long, to: Long, room: Long?, gold: Long, daysAgo: Int = 0) =
        GiftRecord(from, to, room, 1, "Rose", "", 1, gold, gold / 2.0, System.currentTimeMillis() - daysAgo * 24L * 3600 * 1000)

    /** The rows of the rank page [index] (0 today, 1 this week, 2 this month) of the rank screen. */
    private fun page(rank: RankActivity, index: Int): RecyclerView {
        val pager = rank.findViewById<ViewPager>(R.id.vp_account)
        // Setting the current item and waiting lets the pager attach that page's fragment before
        // its view is read.
        pager.currentItem = index
        AppRunner.settle(200)
        // The fragment is taken from the adapter at the same index, and its view must already
        // exist.
        val fragment = (pager.adapter as FragmentPagerAdapter).getItem(index)
        return fragment.view!!.findViewById(R.id.recycler_view)
    }

    @Test
    fun richStarAndRoomListsRankTheGiftsOfThePeriod() {
        val uids = listOf("Ann", "Bob", "Cat", "Dan", "Xia", "Yun").mapIndexed { i, nick -> MiYinServer.addAccount("1380000200$i", "pw", nick) }
        // The first four accounts send gifts, and the last two each own a room and receive gifts.
        val (a, b, c, d) = uids
        val x = uids[4]
        val y = uids[5]
        MiYinServer.withState { s ->
            s.newRoom(s.accounts[x]!!).title = "Xia's stage"
            s.newRoom(s.accounts[y]!!).title = "Yun's corner"
            // Today's gold by sender is Ann 500+50=550, Bob 300, Cat 200 and Dan 100. By receiver
            // it is Xia 500+300=800 and Yun 200+100+50=350. Dan's 99999 is 40 days old.
            s.giftRecords.addAll(listOf(gift(a, x, x, 500), gift(b, x, x, 300), gift(c, y, y, 200), gift(d, y, null, 100),
                gift(a, y, y, 50), gift(d, x, x, 99999, daysAgo = 40)))
        }
        val main = OthersSteps.logIn("13800002100", "Viewer").get()

        // Discover → rich list: today's senders by gold spent; the 40-day-old gift counts in no period
        OthersSteps.openDiscover(main).findViewById<View>(R.id.tv_rank_start).performClick()
        val rich = OthersSteps.nextController(main, RankActivity::class.java).get()
        assertEquals("Rich List", OthersSteps.text(rich.window.decorView, R.id.tv_title))
        // All three periods give the same order because every current gift is from today and the
        // old gift is older than a month.
        for (tab in 0..2) {
            val rows = OthersSteps.rows(page(rich, tab), 3)
            // Row 1 holds the top three and row 2 holds fourth place onward.
            val top = rows[1]
            assertEquals(listOf("Ann", "Bob", "Cat"), listOf(R.id.tv_rank_nick_first, R.id.tv_rank_nick_second, R.id.tv_rank_nick_third).map { OthersSteps.text(top, it) })
            assertEquals("Contribution: 550.0", OthersSteps.text(top, R.id.tv_rank_contribute_first))
            assertEquals("Dan", OthersSteps.text(rows[2], R.id.tv_rank_nick))
            // Positions below the top three are padded to two digits, so fourth place shows as
            // "04".
            assertEquals("04", OthersSteps.text(rows[2], R.id.tv_rank_position))
            assertEquals("Contribution: 100.0", OthersSteps.text(rows[2], R.id.tv_rank_contribute))
        }
        // a ranked user opens that user's page
        OthersSteps.rows(page(rich, 0), 3)[1].findViewById<View>(R.id.rl_rank_first).performClick()
        // Tapping first place opens the user page with Ann's uid as its extra.
        assertEquals(a, OthersSteps.extra(OthersSteps.nextIntent(rich, UserActivity::class.java), "uid")?.toLong())
        rich.finish()

        // star list: receivers by the gold value of their gifts
        OthersSteps.openDiscover(main).findViewById<View>(R.id.tv_rank_heroic).performClick()
        val star = OthersSteps.nextController(main, RankActivity::class.java).get()
        val starTop = OthersSteps.rows(page(star, 0), 2)[1]
        assertEquals("Star List", OthersSteps.text(star.window.decorView, R.id.tv_title))
        assertEquals("Xia", OthersSteps.text(starTop, R.id.tv_rank_nick_first))
        assertEquals("Contribution: 800.0", OthersSteps.text(starTop, R.id.tv_rank_contribute_first))
        assertEquals("Yun", OthersSteps.text(starTop, R.id.tv_rank_nick_second))
        assertEquals("Contribution: 350.0", OthersSteps.text(starTop, R.id.tv_rank_contribute_second))
        star.finish()

        // room list: the gifts sent in each room, under the room's title
        OthersSteps.openDiscover(main).findViewById<View>(R.id.tv_rank_room).performClick()
        val room = OthersSteps.nextController(main, RankActivity::class.java).get()
        // Page 2 (this month) is used, and the 40-day-old gift of 99999 is still left out.
        val roomTop = OthersSteps.rows(page(room, 2), 2)[1]
        assertEquals("Xia's stage", OthersSteps.text(roomTop, R.id.tv_rank_nick_first))
        assertEquals("Contribution: 800.0", OthersSteps.text(roomTop, R.id.tv_rank_contribute_first))
        assertEquals("Yun's corner", OthersSteps.text(roomTop, R.id.tv_rank_nick_second))
        // Yun's room gets 200+50=250 because Dan's gift of 100 was sent to Yun without a room.
        assertEquals("Contribution: 250.0", OthersSteps.text(roomTop, R.id.tv_rank_contribute_second))
    }
}
