package com.galdanor.miyin.room.manage

import android.view.View
import android.widget.Button
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.dialog.UserInfoDialog
import com.galdanor.miyin.room.RoomSteps
import com.netease.nimlib.sdk.NimTestHooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.MiYinServer

/** Kicking, from the online list's card, a user who already left the room: refused, the card stays. */
@RunWith(RobolectricTestRunner::class)
class KickLeftUserTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    /**
     * Finds a button in the card's view; fails if the card has no view.
     */
    private fun UserInfoDialog.button(id: Int) = view!!.findViewById<Button>(id)

    @Test
    fun kickingAUserWhoAlreadyLeftFails() {
        val room = RoomSteps.logInAndOpenMyRoom("13800006023", nick = "Owner")
        val owner = RoomSteps.uidOf("13800006023")
        val roomId = ManageSteps.roomIdOf(owner)
        val guest = MiYinServer.addAccount("13800006024", "secret", "Leaver")
        // enterAs puts the guest in both the IM chat room and the server's online set.
        ManageSteps.enterAs(owner, guest)
        // Opens the online list, where the guest's row appears.
        room.findViewById<View>(R.id.tv_room_online).performClick()
        val card = ManageSteps.openCard(room, "Leaver")

        // the guest leaves while the card is open; the kick is refused, the card stays
        NimTestHooks.exitChatRoom(roomId, guest.toString())
        // Gives the app time to hear of the exit before the kick.
        AppRunner.settle(300)
        card.button(R.id.btn_user_info_kick).performClick()
        AppRunner.settle { AppRunner.toastText() == room.getString(R.string.fail) }
        assertEquals(room.getString(R.string.fail), AppRunner.toastText())
        assertNotNull(ManageSteps.dialog(room, UserInfoDialog::class.java))
        // The exit removed the guest's row from the online list, even though the card stayed open.
        assertNull(ManageSteps.onlineRow(room, "Leaver"))
        ManageSteps.finish(room)
    }
}
