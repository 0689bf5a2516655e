/*
 * Helpers shared by the home tests: they create server accounts and rooms, log in through the app,
 * switch tabs, drag with touch events, and find views by id or text. Lookups read only views that
 * exist and are shown, so callers settle first and read after. started consumes the intent it
 * answers, so successive calls answer successive started activities.
 */
package com.galdanor.miyin.home

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.user.AccountSteps
import org.robolectric.Shadows.shadowOf
import server.HomeEndpoints
import server.MiYinServer

/** Steps on the main screen and its tabs, shared by the home tests. */
internal object HomeSteps {

    /** A new account with [nick] (phone made from [n]) that has opened its room; answers the account's uid. */
    fun ownerWithRoom(n: Int, nick: String): Long {
        // The phone is 1390000 plus n padded to four digits, e.g. n = 43 gives 13900000043; logIn
        // uses 1380000, so an owner and a user made from the same n never share a phone.
        val uid = MiYinServer.addAccount("1390000" + "%04d".format(n), "pw$n", nick)
        HomeEndpoints.openRoom(uid)
        return uid
    }

    /** A new account logs in from the app's start; answers the main screen. */
    fun logIn(n: Int, nick: String = "用户$n"): Pair<Long, MainActivity> {
        val phone = "1380000" + "%04d".format(n)
        val uid = MiYinServer.addAccount(phone, "secret$n", nick)
        // The password given to the server here is the one logInWithPhone types, "secret" followed
        // by n.
        return uid to AccountSteps.logInWithPhone(phone, "secret$n")
    }

    /** Taps the tab [tabId] of the main screen and looks at it for half a second (the looper's clock too). */
    fun tab(main: MainActivity, tabId: Int) {
        main.findViewById<View>(tabId).performClick()
        AppRunner.settle(200)
        // After the settle, idleFor advances the main looper's clock by 500 ms, so messages posted
        // to it with a delay also run before the caller reads the tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /** The room titles the home list shows, top to bottom, left to right. */
    fun roomTitles(main: Activity): List<String> {
        // A screen without R.id.recycler_view answers an empty list rather than failing.
        val list = main.findViewById<RecyclerView>(R.id.recycler_view) ?: return emptyList()
        val titles = ArrayList<String>()
        // A title counts only when it and its direct parent are visible, so hidden rows are
        // skipped; children are visited in child order, which for laid-out rows is top to bottom,
        // left to right.
        collect(list) { if (it.id == R.id.tv_home_room_title && it.visibility == View.VISIBLE && (it.parent as View).visibility == View.VISIBLE) titles.add((it as TextView).text.toString()) }
        return titles
    }

    /**
     * Visits a view before its children, depth first.
     */
    private fun collect(view: View, visit: (View) -> Unit) {
        visit(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), visit)
    }

    /** A finger drags [view] from its middle by [dy] pixels (positive: down) and lifts. */
    fun drag(view: View, dy: Float) {
        val x = view.width / 2f
        val y0 = view.height / 2f
        // Every event shares this down time, which ties them into one gesture; each gets its own
        // event time.
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) {
            val e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0)
            view.dispatchTouchEvent(e)
            e.recycle()
        }
        send(MotionEvent.ACTION_DOWN, y0)
        // Ten moves of dy/10 each, e.g. dy = 600 gives 60, 120, …, 600 below the start, so the
        // view sees a gradual drag, not a jump.
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, y0 + dy * i / 10)
        // The finger lifts at the last move's position, y0 + dy.
        send(MotionEvent.ACTION_UP, y0 + dy)
        AppRunner.settle(100)
    }

    /** The intent [from] started last (waits for one). */
    fun started(from: Activity): Intent {
        // peek leaves the intent in place while waiting; nextStartedActivity then removes it, so
        // no intent is answered twice.
        AppRunner.settle { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity!!
    }
}

/** The first view under [root] showing exactly [text] (or null). */
internal fun viewWithText(root: View, text: String): TextView? {
    // Matches only a shown TextView whose whole text equals text; a substring does not count.
    if (root is TextView && root.text.toString() == text && root.isShown) return root
    // Children are searched depth first and in order; the first match wins.
    if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
    return null
}

/** The row (direct child of a RecyclerView) that holds [view]. */
internal fun rowOf(view: View): View {
    var v = view
    // The view must sit inside a RecyclerView: otherwise the climb reaches a parent that is not a
    // View and the cast throws.
    while (v.parent !is RecyclerView) v = v.parent as View
    return v
}
