/*
 * Logs in a new user with gold set on the server, opens the Me tab and checks the profile texts,
 * then clicks each entry in turn, checking the activity it starts and, for some, their extras.
 * Clicks and reads alternate because HomeSteps.started consumes one intent per call. Share comes
 * last since it opens a dialog fragment over the main screen, not an activity.
 */
package com.galdanor.miyin.home

import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.others.activity.H5Activity
import com.galdanor.miyin.others.activity.SettingActivity
import com.galdanor.miyin.room.dialog.ShareDialogFragment
import com.galdanor.miyin.shop.activity.CarActivity
import com.galdanor.miyin.user.activity.BillActivity
import com.galdanor.miyin.user.activity.FansListActivity
import com.galdanor.miyin.user.activity.MyAccountActivity
import com.galdanor.miyin.user.activity.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.MiYinServer

/** Job: the Me tab: the profile summary (user/get), counters, the gold balance (purse/get), and where each entry leads. */
@RunWith(RobolectricTestRunner::class)
class MeTabTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun profileAndGoldShownAndEachEntryOpensItsScreen() {
        val uid = MiYinServer.addAccount("13800000031", "secret31", "小明")
        // withState answers the block's value: the account gets 520 gold and 12.5 diamonds, and
        // its miyinNo is returned for the ID line.
        val miyinNo = MiYinServer.withState { s -> s.accounts[uid]!!.apply { gold = 520; diamonds = 12.5 }.miyinNo }
        val main = com.galdanor.miyin.user.AccountSteps.logInWithPhone("13800000031", "secret31")
        HomeSteps.tab(main, R.id.main_tab_me)
        val text = { id: Int -> main.findViewById<TextView>(id).text.toString() }
        // Nick and balance come from two requests, user/get and purse/get, so the wait is on both.
        AppRunner.settle { text(R.id.tv_me_nick) == "小明" && text(R.id.tv_me_balance) == "520" }
        assertEquals("小明", text(R.id.tv_me_nick))
        assertEquals("ID: $miyinNo", text(R.id.tv_me_id))
        assertEquals("520", text(R.id.tv_me_balance))
        // A new account has no followers and no fans, so both counters read "0".
        assertEquals("0", text(R.id.tv_me_follower))
        assertEquals("0", text(R.id.tv_me_fans))

        val opens = listOf(
            R.id.btn_me_recharge to MyAccountActivity::class.java,
            R.id.me_account to MyAccountActivity::class.java,
            R.id.tv_me_balance to MyAccountActivity::class.java,
            R.id.me_bill to BillActivity::class.java,
            R.id.me_car to CarActivity::class.java,
            R.id.me_setting to SettingActivity::class.java,
            R.id.me_help to H5Activity::class.java,
            R.id.me_my_share to H5Activity::class.java,
            R.id.tv_me_fans to FansListActivity::class.java,
            R.id.tv_me_follower to FansListActivity::class.java,
            R.id.iv_me_avatar to UserActivity::class.java,
            R.id.iv_me_edit to UserActivity::class.java)
        // Each click is followed by one started read; the assertion's message is the id's entry
        // name, so a failure names the entry that opened the wrong screen.
        val intents = opens.map { (id, cls) ->
            main.findViewById<View>(id).performClick()
            val intent = HomeSteps.started(main)
            assertEquals(main.resources.getResourceEntryName(id), cls.name, intent.component?.className)
            intent
        }
        // Indexes follow opens: 8 is tv_me_fans (isFans true), 9 tv_me_follower (false), 10 the
        // avatar (the user's own uid), 11 the edit icon (isOpenEdit true).
        assertEquals("true", intents[8].extras!!.get("isFans").toString())
        assertEquals("false", intents[9].extras!!.get("isFans").toString())
        assertEquals(uid.toString(), intents[10].extras!!.get("uid").toString())
        assertEquals("true", intents[11].extras!!.get("isOpenEdit").toString())

        // share the app: the share dialog over the main screen
        main.findViewById<View>(R.id.me_share).performClick()
        // The dialog is detected as a ShareDialogFragment in the main screen's fragment manager.
        AppRunner.settle { (main as FragmentActivity).supportFragmentManager.fragments.any { it is ShareDialogFragment } }
        assertNotNull(main.supportFragmentManager.fragments.firstOrNull { it is ShareDialogFragment })
    }
}
