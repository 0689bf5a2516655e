/*
 * Shared helpers that drive the app the way a user would, then wait on AppRunner.settle until the
 * expected state appears. Navigation goes main screen → Me tab → a tapped view → the next activity
 * via AccountSteps.next. List helpers force a measure and layout pass before reading RecyclerView
 * children. Dialog helpers find a DialogFragment by tag and act on its showing dialog. user seeds
 * a server account whose password is "pw" plus the phone, the password the tests pass to
 * logInWithPhone.
 */
package com.galdanor.miyin.profile

import android.app.Activity
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.dialog.ConfirmDialog
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.user.AccountSteps
import org.robolectric.Shadows.shadowOf
import server.MiYinServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The steps a user takes to the profile, follow and car screens, shared by the profile tests. */
internal object ProfileSteps {

    /** Main screen → Me tab. */
    fun openMe(main: MainActivity) {
        main.findViewById<View>(R.id.main_tab_me).performClick()
        // 300 ms lets the tab switch settle before callers look up its views.
        AppRunner.settle(300)
    }

    /** Main screen → Me tab → the view of Me tab [viewId] → the screen [cls] it opens. */
    fun <T : Activity> fromMe(main: MainActivity, viewId: Int, cls: Class<T>): T {
        openMe(main)
        // The click waits until the view is shown, so it lands on a view that is on screen.
        AppRunner.settle { main.findViewById<View>(viewId).isShown }
        main.findViewById<View>(viewId).performClick()
        return AccountSteps.next(main, cls)
    }

    /** Item [position] of [list], laid out (waits for it). */
    fun item(list: RecyclerView, position: Int): View {
        // The list is laid out on every poll, because findViewByPosition stays null until a layout
        // pass has turned adapter data into child views.
        AppRunner.settle { layOut(list); list.layoutManager?.findViewByPosition(position) != null }
        // If settle gives up without the item, the error reports the adapter's item count, which
        // tells an empty list from a short one.
        return list.layoutManager!!.findViewByPosition(position)
                ?: throw AssertionError("no item $position in the list (${list.adapter?.itemCount} items)")
    }

    /** The texts of the [id] views of every laid-out item of [list]. */
    fun texts(list: RecyclerView, id: Int): List<String> {
        layOut(list)
        // Only children currently laid out are read, and children lacking an [id] view are
        // dropped, so the result can be shorter than the adapter's item count.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    /** Lays [list] out on a phone-sized screen, as a frame would (the test's looper draws no frames). */
    fun layOut(list: RecyclerView) {
        // Exactly 1080 wide and at most 4000 high: a tall bound, so short lists lay out every
        // item.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, list.measuredWidth, list.measuredHeight)
    }

    /** The dialog fragment shown under [tag] in [fm] (waits for it). */
    fun dialog(fm: FragmentManager, tag: String): DialogFragment {
        // The dialog must be showing, not just added, so its views exist when callers look them
        // up.
        AppRunner.settle { (fm.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return fm.findFragmentByTag(tag) as? DialogFragment ?: throw AssertionError("no dialog $tag")
    }

    /** The confirm dialog shown in [fm]: its text. */
    fun confirmText(fm: FragmentManager): String =
            dialog(fm, ConfirmDialog.getDialogTag()).dialog.findViewById<TextView>(R.id.tv_dialog_content).text.toString()

    /** Taps OK on the confirm dialog shown in [fm]. */
    fun confirm(fm: FragmentManager) {
        dialog(fm, ConfirmDialog.getDialogTag()).dialog.findViewById<View>(R.id.btn_dialog_ok).performClick()
        // A short settle lets the click's follow-up work run before the caller asserts.
        AppRunner.settle(200)
    }

    /** A picture file on this machine, as the picker hands it out (a PNG of one colour). */
    fun picture(name: String, rgb: Int): File {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, rgb)
        val file = File.createTempFile(name, ".png")
        // The temp file is removed when the JVM exits, not when the test ends.
        file.deleteOnExit()
        ImageIO.write(image, "png", file)
        return file
    }

    /** The screen [from] started next, or null (without waiting). */
    fun startedClass(from: Activity): String? = shadowOf(from).peekNextStartedActivity()?.component?.className

    /** The edit page of the profile screen (its info page, hidden, has views of the same ids). */
    fun editPage(user: com.galdanor.miyin.user.activity.UserActivity): View {
        // Views are looked up through this fragment's own view, so findViewById cannot hit the
        // hidden info page's views that share the same ids.
        AppRunner.settle { fm(user).findFragmentByTag(com.galdanor.miyin.user.fragment.UserEditFragment.tag)?.view != null }
        return fm(user).findFragmentByTag(com.galdanor.miyin.user.fragment.UserEditFragment.tag)!!.view!!
    }

    /** The fragment manager of the screen's fragments. */
    fun fm(activity: Activity): FragmentManager = (activity as FragmentActivity).supportFragmentManager

    /** Creates [nick]'s account (no log-in) and answers its uid. */
    fun user(phone: String, nick: String, block: (server.Account) -> Unit = {}): Long {
        val uid = MiYinServer.addAccount(phone, "pw$phone", nick)
        // block runs inside withState on the stored account, so its changes are in server state
        // before the uid is returned and before any log-in reads them.
        MiYinServer.withState { block(it.accounts[uid]!!) }
        return uid
    }
}
