/*
 * Opens my own room and puts a robot account into its IM chat room through NimTestHooks. It checks
 * that the robot's card opens RobotUserActivity showing only the profile. A real user's card in
 * the same room must then start UserActivity with that user's uid in the intent. Both cards are
 * reached by the private helper, which opens the card through ManageSteps.openCard and taps its
 * profile button. The online list is opened once, before either card.
 */
package com.galdanor.miyin.profile

import android.view.View
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.RoomSteps
import com.galdanor.miyin.room.activity.ChatRoomActivity
import com.galdanor.miyin.room.manage.ManageSteps
import com.galdanor.miyin.user.activity.RobotUserActivity
import com.galdanor.miyin.user.activity.UserActivity
import com.netease.nimlib.sdk.NimTestHooks
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.MiYinServer

/** Job: a robot's profile: a robot (an IM account from 330000000000000 on) in my room → its card → its profile (RobotUserActivity). */
@RunWith(RobolectricTestRunner::class)
class RobotProfileTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    /** Online list → [nick]'s card → the profile button. */
    private fun openProfileOf(room: ChatRoomActivity, nick: String) {
        ManageSteps.openCard(room, nick).view!!.findViewById<View>(R.id.btn_user_info_profile).performClick()
    }

    @Test
    fun aRobotOpensItsOwnProfileAUserTheUserProfile() {
        val room = RoomSteps.logInAndOpenMyRoom("13800009101", nick = "Owner")
        val roomId = ManageSteps.roomIdOf(RoomSteps.uidOf("13800009101"))
        val robot = "330000000000001"
        // Registers the robot's IM user info, so its card and profile have the nick Robo to show.
        NimTestHooks.putUserInfo(robot, "Robo", null, 1)
        NimTestHooks.enterChatRoom(roomId, robot, "Robo", null, null)
        // Opens the online list, where openProfileOf finds cards by nick.
        room.findViewById<View>(R.id.tv_room_online).performClick()

        openProfileOf(room, "Robo")
        val profile = RoomSteps.next(room, RobotUserActivity::class.java)
        AppRunner.settle(300)
        assertEquals("Robo", profile.findViewById<TextView>(R.id.tv_user_nick).text.toString())
        // a robot's profile is only a profile: no chat, room or follow
        for (id in listOf(R.id.tv_user_message, R.id.tv_user_enter_room, R.id.tv_user_attention)) {
            assertEquals(View.GONE, profile.findViewById<View>(id).visibility)
        }
        // Only the robot profile is stopped; the room stays open for the second half.
        RoomSteps.stop(profile)

        // a user's card opens the user profile, by uid
        val guest = MiYinServer.addAccount("13800009102", "secret", "Guest")
        // The guest enters the owner's room, which gives the online list a card for Guest.
        ManageSteps.enterAs(RoomSteps.uidOf("13800009101"), guest)
        openProfileOf(room, "Guest")
        // This time the started activity is only checked as an intent, not run.
        AppRunner.settle { shadowOf(room).peekNextStartedActivity() != null }
        val intent = shadowOf(room).nextStartedActivity
        assertEquals(UserActivity::class.java.name, intent.component!!.className)
        // The extra is compared as text, so the check holds whichever type the uid was stored as.
        assertEquals(guest.toString(), intent.extras!!.get("uid").toString())
        ManageSteps.finish(room)
    }
}
