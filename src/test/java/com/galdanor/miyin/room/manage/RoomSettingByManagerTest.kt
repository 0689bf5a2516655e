/*
 * Checks room settings changed by a manager rather than the owner. The room is opened on the
 * server for an owner who never logs in on the device. A second account logs in and is made a
 * manager through the IM hooks, then enters. Its first save must reach the server. The role is
 * then taken away while a second settings screen is open, and that save must be refused. The test
 * also checks that the room menu hides the settings entry from a plain member.
 */
package com.galdanor.miyin.room.manage

import android.view.View
import android.widget.TextView
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.RoomSteps
import com.galdanor.miyin.room.activity.RoomSettingActivity
import com.netease.nimlib.sdk.NimTestHooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.MiYinServer
import server.RoomEndpoints

/** Job: room settings by a manager (room/setting/byadmin); a manager who lost the role, and a plain member, are refused. */
@RunWith(RobolectricTestRunner::class)
class RoomSettingByManagerTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // The server is started once for the class.
            AppRunner.startServer()
        }
    }

    @Test
    fun aManagerChangesTheRoomAndAPlainMemberIsRefused() {
        val ownerUid = MiYinServer.addAccount("13800006002", "secret", "Boss")
        // The owner's room exists only on the server; the device user is the helper.
        RoomEndpoints.openRoomFor(ownerUid, "Boss room")
        val roomId = ManageSteps.roomIdOf(ownerUid)
        val main = RoomSteps.logIn("13800006003", nick = "Helper")
        val me = RoomSteps.uidOf("13800006003")
        // The owner enters their own chat room as its first member.
        ManageSteps.enterAs(ownerUid, ownerUid)
        // The owner is the operator who marks the helper as manager.
        NimTestHooks.markChatRoomManager(roomId, ownerUid.toString(), me.toString(), true)

        // a manager: the menu offers the settings; saving goes through room/setting/byadmin
        val room = RoomSteps.enterRoom(main, ownerUid)
        // The settings entry depends on the cached manager role, so this waits for it before
        // opening settings.
        AppRunner.settle { RoomInfoCache.INSTANCE.isRoomManagerId(me) }
        val settings = ManageSteps.openSettings(room)
        // The arguments are title, password (empty), description and tag index; index 0 yields the
        // tag name asserted below.
        ManageSteps.saveSettings(settings, "Boss room tonight", "", "Managed", 0)
        AppRunner.settle { settings.isFinishing }
        // A successful save closes the settings screen.
        assertTrue(settings.isFinishing)
        MiYinServer.withState { s ->
            assertEquals("Boss room tonight", s.rooms[ownerUid]!!.title)
            assertEquals("聊天", s.rooms[ownerUid]!!.tagName)
        }

        // no longer a manager while the settings are open: the save is refused, the room stays as it was
        val again = ManageSteps.openSettings(room)
        // The role is taken away while the settings screen is still open, so the save below is
        // made by a former manager.
        NimTestHooks.markChatRoomManager(roomId, ownerUid.toString(), me.toString(), false)
        AppRunner.settle { !RoomInfoCache.INSTANCE.isRoomManagerId(me) }
        // The refused save shows the failure toast, and the screen stays open.
        ManageSteps.saveSettings(again, "Taken over", "", "Mine now", 1)
        AppRunner.settle { AppRunner.toastText() == "更新失败" }
        assertEquals("更新失败", AppRunner.toastText())
        assertFalse(again.isFinishing)
        // The server keeps the title from the first save.
        assertEquals("Boss room tonight", MiYinServer.withState { s -> s.rooms[ownerUid]!!.title })

        // a plain member's menu has no settings
        assertEquals(View.GONE, ManageSteps.openMenu(room).findViewById<View>(R.id.tv_room_setting).visibility)
        // The closed settings screen, the still-open one and the room are all finished.
        ManageSteps.finish(again, settings, room)
    }
}
