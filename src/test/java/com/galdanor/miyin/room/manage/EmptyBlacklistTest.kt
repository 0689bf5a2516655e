package com.galdanor.miyin.room.manage

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.dialog.ConfirmDialog
import com.galdanor.miyin.room.RoomSteps
import com.galdanor.miyin.room.activity.RoomMemberActivity
import com.netease.nimlib.sdk.NimTestHooks
import com.netease.nimlib.sdk.chatroom.constant.MemberType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.MiYinServer

/** The room blacklist when nobody is on it: the empty state, no rows. */
@RunWith(RobolectricTestRunner::class)
class EmptyBlacklistTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun anEmptyBlacklistSaysSo() {
        val room = RoomSteps.logInAndOpenMyRoom("13800006014", nick = "Owner")
        val settings = ManageSteps.openSettings(room)
        // The blacklist item on the settings screen starts the member list screen that shows the
        // blacklist.
        settings.findViewById<View>(R.id.tv_setting_room_black).performClick()
        val blacklist = RoomSteps.next(settings, RoomMemberActivity::class.java)
        // The empty and loading labels are strings of the utility library, not of the app.
        val empty = blacklist.getString(cn.velrovo.utilscore.R.string.util_core_status_empty)
        AppRunner.settle { shownText(blacklist.window.decorView, empty) != null }

        val label = shownText(blacklist.window.decorView, empty)
        assertNotNull(label)
        // A list with no adapter gives null here, which does not equal 0 and fails.
        assertEquals(0, blacklist.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount)
        // Checks the loading label is no longer shown, so the empty state is the final state and
        // not a flash before loading.
        assertFalse(shownText(blacklist.window.decorView, blacklist.getString(cn.velrovo.utilscore.R.string.util_core_status_loading)) != null)
        // Stops the screens from the newest back to the room.
        ManageSteps.finish(blacklist, settings, room)
    }

    /** A shown TextView under [root] with [text], or null. */
    private fun shownText(root: View, text: String): TextView? {
        // A hidden view is skipped with all its children, even if a child would match.
        if (!root.isShown) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is android.view.ViewGroup) {
            // Depth-first in child order: the first shown match wins.
            for (i in 0 until root.childCount) shownText(root.getChildAt(i), text)?.let { return it }
        }
        return null
    }
}
