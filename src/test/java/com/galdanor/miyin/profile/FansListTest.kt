/*
 * Sets up follow relations directly in the server state, then checks them through the app. One
 * user has two users it follows and three fans, with each link written on both accounts. After
 * login, the Me tab's counts are checked, then each list is opened in turn from the Me tab. The
 * lists show the latest added first. A row in the following list opens a ChatRoomActivity keyed by
 * that user's uid.
 */
package com.galdanor.miyin.profile

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.activity.ChatRoomActivity
import com.galdanor.miyin.user.AccountSteps
import com.galdanor.miyin.user.activity.FansListActivity
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.MiYinServer

/** Job: my fans and the users I follow (Me tab → fans / following), a row opens that user's room. */
@RunWith(RobolectricTestRunner::class)
class FansListTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun listsFansAndFollowedUsers() {
        val me = ProfileSteps.user("13800000951", "Me")
        val idols = listOf(ProfileSteps.user("13800000952", "Idol A"), ProfileSteps.user("13800000953", "Idol B"))
        val fans = listOf(ProfileSteps.user("13800000954", "Fan C"), ProfileSteps.user("13800000955", "Fan D"),
                ProfileSteps.user("13800000956", "Fan E"))
        // Each link is written on both accounts: my idols with me among their fans, and my fans
        // with me among their idols.
        MiYinServer.withState { s ->
            val mine = s.accounts[me]!!
            idols.forEach { mine.idols.add(it); s.accounts[it]!!.fans.add(me) }
            fans.forEach { mine.fans.add(it); s.accounts[it]!!.idols.add(me) }
        }
        val main = AccountSteps.logInWithPhone("13800000951", "pw13800000951")

        // the Me tab counts them
        ProfileSteps.openMe(main)
        // The fans count is 3 and the following count is 2.
        AppRunner.settle { main.findViewById<TextView>(R.id.tv_me_fans).text.toString() == "3" }
        assertEquals("3", main.findViewById<TextView>(R.id.tv_me_fans).text.toString())
        assertEquals("2", main.findViewById<TextView>(R.id.tv_me_follower).text.toString())

        // fans, the latest first
        val fansList = ProfileSteps.fromMe(main, R.id.tv_me_fans, FansListActivity::class.java)
        val rows = fansList.findViewById<RecyclerView>(R.id.recycler_view)
        AppRunner.settle { ProfileSteps.texts(rows, R.id.tv_nick).size == 3 }
        // The fans were added C, D, E, so the latest-first order is E, D, C.
        assertEquals(listOf("Fan E", "Fan D", "Fan C"), ProfileSteps.texts(rows, R.id.tv_nick))
        // Finishing the fans screen returns to the main screen before the following list is opened
        // from it.
        fansList.finish()

        // the users I follow; a row opens that user's room
        val idolList = ProfileSteps.fromMe(main, R.id.tv_me_follower, FansListActivity::class.java)
        val idolRows = idolList.findViewById<RecyclerView>(R.id.recycler_view)
        AppRunner.settle { ProfileSteps.texts(idolRows, R.id.tv_nick).size == 2 }
        assertEquals(listOf("Idol B", "Idol A"), ProfileSteps.texts(idolRows, R.id.tv_nick))
        // Row 1 is Idol A, which is idols[0], because the list shows the latest added first.
        ProfileSteps.item(idolRows, 1).performClick()
        AppRunner.settle { shadowOf(idolList).peekNextStartedActivity() != null }
        val room = shadowOf(idolList).nextStartedActivity
        assertEquals(ChatRoomActivity::class.java.name, room.component!!.className)
        // The room to open is keyed by the followed user's uid.
        assertEquals(idols[0], room.getLongExtra("roomUid", 0))
    }
}
