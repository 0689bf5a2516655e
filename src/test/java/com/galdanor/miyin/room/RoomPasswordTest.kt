package com.galdanor.miyin.room

import android.view.View
import android.widget.EditText
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.MiYinServer
import server.RoomEndpoints

/** A room with a password: a wrong one keeps me out, the right one lets me in. */
@RunWith(RobolectricTestRunner::class)
class RoomPasswordTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun aWrongPasswordKeepsMeOutTheRightOneLetsMeIn() {
        val owner = MiYinServer.addAccount("13800000522", "secret", "Dee")
        // The room is opened server-side for the owner, with no app of the owner's running.
        RoomEndpoints.openRoomFor(owner, roomPwd = "4321")
        val main = RoomSteps.logIn("13800000521")
        val me = RoomSteps.uidOf("13800000521")
        // openRoom and not enterRoom: entry stops at the password prompt, so waiting for it to
        // complete would time out.
        val room = RoomSteps.openRoom(main, owner)
        // The password field appears only once the room has asked for it.
        AppRunner.settle { room.findViewById<View>(R.id.et_room_pwd) != null }

        room.findViewById<EditText>(R.id.et_room_pwd).setText("1111")
        room.findViewById<View>(R.id.btn_room_pwd_ok).performClick()
        // A wrong password leaves nothing to wait for, so a fixed 1000 ms passes before the
        // checks.
        AppRunner.settle(1000)
        assertEquals(room.getString(R.string.room_pw_input_error), AppRunner.toastText())
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.et_room_pwd).visibility)
        assertFalse(RoomSteps.serverHasUserIn(owner, me))
        // Not being in the IM chat room shows the app did not enter it after the wrong password.
        assertFalse(RoomSteps.imMembers(MiYinServer.withState { it.rooms[owner]!!.roomId }).contains(me.toString()))

        room.findViewById<EditText>(R.id.et_room_pwd).setText("4321")
        room.findViewById<View>(R.id.btn_room_pwd_ok).performClick()
        // awaitEntered asserts the entry, on both the server and the room cache, within its
        // timeout.
        RoomSteps.awaitEntered(owner)
        RoomSteps.stop(room)
    }
}
