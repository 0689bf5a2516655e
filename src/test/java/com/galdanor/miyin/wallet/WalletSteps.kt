/*
 * Drives the app's real activities under Robolectric by clicking views and waiting through
 * AppRunner.settle. It picks up the Intent of the activity the current one started and builds that
 * activity with an ActivityController. It lays out RecyclerViews so that their rows exist to be
 * read and tapped. A controller returned by openWallet or screen must later be passed to screen or
 * back, because those calls pause and stop the covered activity and later restart it. Account
 * setup writes straight into MiYinServer state before logging in, so the app loads those values.
 */
package com.galdanor.miyin.wallet

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.user.AccountSteps
import com.galdanor.miyin.user.activity.BillActivity
import com.galdanor.miyin.user.activity.MyAccountActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.MiYinServer

/** The steps a user takes to reach the wallet screens (log in, Me tab → my account / bills), shared by the wallet tests. */
internal object WalletSteps {

    /** A phone account with [gold] and [diamonds], logged in: answers its uid and the main screen. */
    fun logInWithWallet(phone: String, gold: Long, diamonds: Double): Pair<Long, MainActivity> {
        val uid = MiYinServer.addAccount(phone, "pwd$phone")
        MiYinServer.withState { s ->
            s.accounts[uid]!!.gold = gold
            s.accounts[uid]!!.diamonds = diamonds
        }
        return uid to AccountSteps.logInWithPhone(phone, "pwd$phone")
    }

    /** Main screen → Me tab → my account (the wallet). */
    fun openWallet(main: MainActivity): ActivityController<MyAccountActivity> {
        // The fixed 500 wait after switching to the Me tab comes before the account row is looked
        // up and clicked.
        main.findViewById<View>(R.id.main_tab_me).performClick()
        AppRunner.settle(500)
        main.findViewById<View>(R.id.me_account).performClick()
        return screen(main, MyAccountActivity::class.java)
    }

    /** The screen [from] opens next (waits for it), started from its intent; [from], now covered, is paused and stopped. */
    fun <T : Activity> screen(from: ActivityController<*>, cls: Class<T>): ActivityController<T> =
        screen(from.get(), cls).also { from.pause().stop() }

    /**
     * Reading nextStartedActivity (as opposed to peeking) removes that Intent from Robolectric's
     * queue, so a later call sees only newer starts. Building the activity from the same Intent
     * passes its extras on, and setup() runs create, start and resume.
     */
    private fun <T : Activity> screen(from: Activity, cls: Class<T>): ActivityController<T> {
        AppRunner.settle { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        // If no activity was started, the Intent is null and this assert fails, comparing the
        // expected class name with null.
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** Back from [top] (finished) to [below]: [top] goes away, [below] comes back to the front. */
    fun back(top: ActivityController<*>, below: ActivityController<*>) {
        // top must already be finishing, usually after its back button was clicked; only then is
        // it destroyed.
        AppRunner.settle { top.get().isFinishing }
        org.junit.Assert.assertTrue(top.get().isFinishing)
        top.pause().stop().destroy()
        // restart() comes before resume() because below was left stopped by screen.
        below.restart().resume()
    }

    /** Main screen → Me tab → my bills. */
    fun openBills(main: MainActivity): BillActivity {
        main.findViewById<View>(R.id.main_tab_me).performClick()
        AppRunner.settle(500)
        main.findViewById<View>(R.id.me_bill).performClick()
        // AccountSteps.next returns the Activity rather than a controller, so unlike openWallet
        // nothing here pauses the main screen.
        return AccountSteps.next(main, BillActivity::class.java)
    }

    /** The text of [id] in [activity], once it equals [expected] (or after the wait). */
    fun textOf(activity: Activity, id: Int, expected: String? = null): String? {
        // With expected left null, the check is true only while the view is missing, so a present
        // view is read only after the wait gives up.
        AppRunner.settle { activity.findViewById<TextView>(id)?.text?.toString() == expected }
        return activity.findViewById<TextView>(id)?.text?.toString()
    }

    /** The list [id] in [activity] once it shows at least [count] rows (laid out). */
    fun list(activity: Activity, id: Int, count: Int = 1): RecyclerView {
        AppRunner.settle {
            val rv = activity.findViewById<RecyclerView>(id)
            // isShown also requires every ancestor to be visible, and an adapter that is not yet
            // set counts as 0 rows.
            rv != null && rv.isShown && (rv.adapter?.itemCount ?: 0) >= count
        }
        val rv = activity.findViewById<RecyclerView>(id)
        // A RecyclerView creates its row views only during layout, so rowTexts and clickRow need
        // this step.
        layOut(rv)
        return rv
    }

    /** Measures and lays out [view] on a phone-sized screen so its rows exist. */
    fun layOut(view: View) {
        // The fixed 1080 by 1920 EXACTLY size means only the rows that fit this height exist
        // afterwards.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        AppRunner.settle(50)
        // drawn as the screen would (the lists' decorations draw their dividers and pinned headers)
        view.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888)))
    }

    /** The texts of the laid-out rows of [rv] (each row's TextViews joined by " | "). */
    fun rowTexts(rv: RecyclerView): List<String> {
        layOut(rv)
        // Only the children that are laid out are read, so index i is the i-th visible row, not an
        // adapter position once scrolled.
        return (0 until rv.childCount).map { i -> texts(rv.getChildAt(i)).joinToString(" | ") }
    }

    /** Taps row [position] of [rv] (laid out first, so the row exists). */
    fun clickRow(rv: RecyclerView, position: Int) {
        layOut(rv)
        // The !! throws if the row at that position was not laid out, for example one below the
        // 1920-pixel height.
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        AppRunner.settle(50)
    }

    /**
     * Depth-first over the views, skipping hidden views and empty texts. For example, a row
     * holding "60金币" and "￥6" gives ["60金币", "￥6"], which rowTexts joins as "60金币 | ￥6".
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.visibility != View.VISIBLE || v.text.isEmpty()) emptyList() else listOf(v.text.toString())
        is android.view.ViewGroup -> if (v.visibility != View.VISIBLE) emptyList() else (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
