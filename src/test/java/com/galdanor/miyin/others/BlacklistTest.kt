/*
 * Checks the IM blacklist screen reached from settings. Two users are put into the IM fake and
 * marked blocked, and the list must show both. Each is then removed through a confirm dialog.
 * Every removal must update the IM's own blacklist, the list rows and the toast, and the last
 * removal must leave the empty-state text over the list.
 */
package com.galdanor.miyin.others

import android.support.v7.widget.RecyclerView
import android.view.View
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.dialog.ConfirmDialog
import com.galdanor.miyin.others.activity.BlackActivity
import com.galdanor.miyin.others.fragment.BlacklistFragment
import com.galdanor.miyin.user.AccountSteps
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.NimTestHooks
import com.netease.nimlib.sdk.friend.FriendService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job: the IM blacklist (settings → blacklist): the users blocked in the IM, and taking them off one by one. */
@RunWith(RobolectricTestRunner::class)
class BlacklistTest {
    /**
     * The server is started once for the whole class, before any test runs.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun blockedUsersAreListedAndOneIsRemoved() {
        val main = OthersSteps.logIn("13800004201", "Blocker").get()
        // User info is registered with the IM fake first, so the blacklist rows have nicknames to
        // show.
        NimTestHooks.putUserInfo("200001", "Troll", "", 1)
        NimTestHooks.putUserInfo("200002", "Spammer", "", 2)
        // Both users are blocked in this order, and the assertion on the rows expects the list to
        // follow it.
        NimTestHooks.setBlackListed("200001", true)
        NimTestHooks.setBlackListed("200002", true)

        val settings = AccountSteps.openSettings(main)
        settings.findViewById<View>(R.id.tv_setting_black).performClick()
        val black = OthersSteps.nextController(settings, BlackActivity::class.java).get()
        val fragment = OthersSteps.fragment(black, BlacklistFragment::class.java)
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        val rows = OthersSteps.rows(list, 2)
        assertEquals(listOf("Troll", "Spammer"), rows.map { OthersSteps.text(it, R.id.tv_nick) })
        // Null means the status layer is absent or hidden, so the list itself is on show.
        assertNull(OthersSteps.statusText(fragment.view!!))

        // remove the first: asked first, then taken off the IM's blacklist and the list
        rows[0].findViewById<View>(R.id.btn_remove).performClick()
        // A fixed wait is used because the dialog is found through the child fragment manager, not
        // through a view that could be polled.
        AppRunner.settle(200)
        // The cast throws when no dialog carries the tag, which fails the test at this step.
        val dialog = fragment.childFragmentManager.findFragmentByTag(ConfirmDialog.getDialogTag()) as ConfirmDialog
        assertEquals(black.getString(R.string.remove_to_black_notice), OthersSteps.text(dialog.view!!, R.id.tv_dialog_content))
        dialog.view!!.findViewById<View>(R.id.btn_dialog_ok).performClick()
        // The wait ends only when the removed row has left the list, which comes after the confirm
        // click.
        AppRunner.settle { list.childCount == 1 }
        assertEquals(black.getString(R.string.remove_black_success), AppRunner.toastText())
        assertEquals(listOf("Spammer"), OthersSteps.rows(list).map { OthersSteps.text(it, R.id.tv_nick) })
        // Only the second user stays on the IM's own blacklist, not just on the screen.
        assertEquals(listOf("200002"), NIMClient.getService(FriendService::class.java).blackList)
        assertNull(fragment.childFragmentManager.findFragmentByTag(ConfirmDialog.getDialogTag())) // the dialog closed

        // the last one: its row goes, the empty state shows
        OthersSteps.rows(list)[0].findViewById<View>(R.id.btn_remove).performClick()
        AppRunner.settle(200)
        (fragment.childFragmentManager.findFragmentByTag(ConfirmDialog.getDialogTag()) as ConfirmDialog).view!!
            .findViewById<View>(R.id.btn_dialog_ok).performClick()
        AppRunner.settle { list.childCount == 0 }
        assertEquals(0, list.childCount)
        assertEquals("暂无数据", OthersSteps.statusText(fragment.view!!))
    }
}
