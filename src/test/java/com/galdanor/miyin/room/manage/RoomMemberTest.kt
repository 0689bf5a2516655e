/*
 * Covers the owner's manager list and blacklist screens. Both open as RoomMemberActivity, and
 * which list appears depends on the settings row tapped. Two accounts enter the chat room, and the
 * IM hooks make one a manager and blacklist the other. Each list must then show only its one user,
 * and removing that user through a confirm dialog must change the IM state. Being removed from the
 * blacklist lets the user enter again.
 */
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

/** Job: the room's managers and blacklist (room settings → managers / blacklist): list and remove. */
@RunWith(RobolectricTestRunner::class)
class RoomMemberTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // The server is started once for the class.
            AppRunner.startServer()
        }
    }

    /** The member screen's list: its only row shows [nick]; remove it and confirm. */
    private fun removeTheOnlyRow(screen: RoomMemberActivity, nick: String) {
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // This waits for at least one row; the size check then insists the list holds exactly one.
        val rows = ManageSteps.awaitRows(list, 1)
        assertEquals(1, rows.size)
        assertEquals(nick, rows[0].findViewById<TextView>(R.id.nick).text.toString())
        // The remove button does not act at once; it opens a confirm dialog first.
        rows[0].findViewById<View>(R.id.btn_remove).performClick()
        AppRunner.settle { ManageSteps.dialog(screen, ConfirmDialog::class.java) != null }
        // Nothing is removed until the dialog's OK is pressed.
        ManageSteps.dialog(screen, ConfirmDialog::class.java)!!.view!!.findViewById<View>(R.id.btn_dialog_ok).performClick()
        // The list empties once the server and IM have accepted the removal.
        AppRunner.settle { list.adapter?.itemCount == 0 }
        assertEquals(0, list.adapter?.itemCount)
        assertEquals(screen.getString(R.string.success), AppRunner.toastText())
    }

    @Test
    fun theOwnerListsAndRemovesManagersAndBlacklistedUsers() {
        val room = RoomSteps.logInAndOpenMyRoom("13800006011", nick = "Owner")
        // The owner's uid is resolved from the phone; the chat room id is derived from it.
        val owner = RoomSteps.uidOf("13800006011")
        val roomId = ManageSteps.roomIdOf(owner)
        val helper = MiYinServer.addAccount("13800006012", "secret", "Helper")
        val pest = MiYinServer.addAccount("13800006013", "secret", "Pest")
        // Both users must be in the chat room before their roles are set on them.
        ManageSteps.enterAs(owner, helper)
        ManageSteps.enterAs(owner, pest)
        // The owner is passed as the one who makes the change.
        NimTestHooks.markChatRoomManager(roomId, owner.toString(), helper.toString(), true)
        NimTestHooks.markChatRoomBlackList(roomId, owner.toString(), pest.toString(), true)
        val settings = ManageSteps.openSettings(room)

        // managers: the helper only (not the owner, not the blacklisted user); removed, the list is empty
        settings.findViewById<View>(R.id.tv_setting_room_manager).performClick()
        val managers = RoomSteps.next(settings, RoomMemberActivity::class.java)
        // The manager list shows only Helper; neither the owner nor the blacklisted Pest is in it.
        removeTheOnlyRow(managers, "Helper")
        // Removing Helper from the list takes away the manager role in the IM.
        assertEquals(MemberType.NORMAL, NimTestHooks.chatRoomMemberType(roomId, helper.toString()))
        // The manager screen is stopped before the blacklist screen opens from the same settings
        // screen.
        RoomSteps.stop(managers)

        // the blacklist: the blacklisted user only; removed, the user may come back
        settings.findViewById<View>(R.id.tv_setting_room_black).performClick()
        val blacklist = RoomSteps.next(settings, RoomMemberActivity::class.java)
        // The blacklist shows only Pest.
        removeTheOnlyRow(blacklist, "Pest")
        ManageSteps.enterAs(owner, pest)
        // Pest can re-enter, which shows the removal lifted the ban.
        assertTrue(NimTestHooks.chatRoomOnlineMembers(roomId).contains(pest.toString()))
        ManageSteps.finish(blacklist, settings, room)
    }
}
