/*
 * Opens my room and brings a guest into its IM chat room. It then closes the room through the
 * menu's close item and its confirm dialog. Once the screen finishes, the server's room record
 * must no longer be valid. The IM chat room must have no members left, guest included.
 */
package com.galdanor.miyin.room

import android.view.View
import android.support.v4.app.DialogFragment
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.dialog.ConfirmDialog
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.netease.nimlib.sdk.NimTestHooks
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.MiYinServer

/** Job: the owner closes the room (room/close): the IM chat room closes, whoever is in it is sent out. */
@RunWith(RobolectricTestRunner::class)
class CloseRoomTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun theOwnerClosesTheRoom() {
        val room = RoomSteps.logInAndOpenMyRoom("13800000581")
        val owner = RoomSteps.uidOf("13800000581")
        val roomId = RoomInfoCache.INSTANCE.room!!.roomId
        val guest = MiYinServer.addAccount("13800000582", "secret", "Lou").toString()
        NimTestHooks.enterChatRoom(roomId.toString(), guest, "Lou", "", null)

        RoomSteps.menuItem(room, R.id.tv_room_close).performClick()
        // Gives the menu click time to show the ConfirmDialog before it is looked up by tag; the
        // cast below fails if it is absent.
        AppRunner.settle(500)
        val confirm = room.supportFragmentManager.findFragmentByTag(ConfirmDialog.getDialogTag()) as DialogFragment
        confirm.dialog!!.findViewById<View>(R.id.btn_dialog_ok).performClick()
        AppRunner.settle { room.isFinishing }

        assertTrue(room.isFinishing)
        // Server rooms are keyed by owner uid, and closing sets valid to false.
        assertFalse(MiYinServer.withState { it.rooms[owner]!!.valid })
        assertTrue(RoomSteps.imMembers(roomId).isEmpty())
        RoomSteps.stop(room)
    }
}
