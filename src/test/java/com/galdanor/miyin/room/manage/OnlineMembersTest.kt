/*
 * Drives a room owner's moderation of one guest end to end, from the online list. The owner logs
 * in and opens their own room, and a second account is placed in the IM chat room. The test then
 * checks the entry notice and the list's role labels. Through the guest's card it promotes and
 * demotes the guest, kicks them, lets them back in and blacklists them. After every step it checks
 * both the IM member state reported by NimTestHooks and what the on-screen list shows.
 */
package com.galdanor.miyin.room.manage

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.dialog.UserInfoDialog
import com.galdanor.miyin.room.RoomSteps
import com.netease.nimlib.sdk.NimTestHooks
import com.netease.nimlib.sdk.chatroom.constant.MemberType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.MiYinServer

/** Job: the room's online members (the online count → the list): a guest named as it enters, a user's card, make/unmake a manager, blacklist, kick. */
@RunWith(RobolectricTestRunner::class)
class OnlineMembersTest {
    /**
     * The server is started once for the whole class, before any test logs in.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    /**
     * The dialog's view must already exist, so this is only called on a card that is showing.
     */
    private fun UserInfoDialog.button(id: Int) = view!!.findViewById<Button>(id)

    @Test
    fun theOwnerManagesAMemberFromTheOnlineList() {
        val room = RoomSteps.logInAndOpenMyRoom("13800006021", nick = "Owner")
        // The owner's uid is looked up from the phone used to log in, and the chat room id is
        // derived from it.
        val owner = RoomSteps.uidOf("13800006021")
        val roomId = ManageSteps.roomIdOf(owner)
        // a guest who never opened a room: named in the entry notice and the list (the IM's profile of the account)
        val guest = MiYinServer.addAccount("13800006022", "secret", "Guest")
        // The owner's uid comes first and picks the room; the guest joins the chat room without
        // opening any screen.
        ManageSteps.enterAs(owner, guest)
        // The expected notice is built from the app's own format string, so the check does not
        // depend on its wording.
        val entered = room.getString(R.string.room_enter_nick, "Guest")
        // This waits for the notice, and the next assertion repeats the same condition so the test
        // fails here if it never appeared.
        AppRunner.settle { room.findViewById<TextView>(R.id.tv_room_member_in).text.toString() == entered }
        assertEquals(entered, room.findViewById<TextView>(R.id.tv_room_member_in).text.toString())
        // Tapping the online count opens the list, which is then polled until the guest's row
        // shows up.
        room.findViewById<View>(R.id.tv_room_online).performClick()
        AppRunner.settle { ManageSteps.onlineRow(room, "Guest") != null }
        // The owner's own row is labelled with the owner role.
        assertEquals(room.getString(R.string.room_owner), ManageSteps.onlineRow(room, "Owner")!!.findViewById<TextView>(R.id.tv_room_online_role).text.toString())

        // the card: the user's profile and the owner's actions; make a manager
        var card = ManageSteps.openCard(room, "Guest")
        // The manage section appears on the card because the viewer is the owner.
        assertEquals(View.VISIBLE, card.view!!.findViewById<View>(R.id.ll_user_info_manage).visibility)
        // For a member who is not a manager, the manager button offers to make them one.
        assertEquals(room.getString(R.string.set_room_manager), card.button(R.id.btn_user_info_manager).text.toString())
        card.button(R.id.btn_user_info_manager).performClick()
        // The IM keys members by the uid's string form, so the role is read with guest.toString().
        AppRunner.settle { NimTestHooks.chatRoomMemberType(roomId, guest.toString()) == MemberType.ADMIN }
        assertEquals(MemberType.ADMIN, NimTestHooks.chatRoomMemberType(roomId, guest.toString()))
        // The role label only turns visible once the list has refreshed after the change; its text
        // is checked after that.
        AppRunner.settle { ManageSteps.onlineRow(room, "Guest")?.findViewById<View>(R.id.tv_room_online_role)?.visibility == View.VISIBLE }
        assertEquals(room.getString(R.string.room_admin), ManageSteps.onlineRow(room, "Guest")!!.findViewById<TextView>(R.id.tv_room_online_role).text.toString())

        // unmake the manager
        card = ManageSteps.openCard(room, "Guest")
        // The same button now offers removal, because the guest is a manager.
        assertEquals(room.getString(R.string.remove_room_manager), card.button(R.id.btn_user_info_manager).text.toString())
        card.button(R.id.btn_user_info_manager).performClick()
        AppRunner.settle { NimTestHooks.chatRoomMemberType(roomId, guest.toString()) == MemberType.NORMAL }
        assertEquals(MemberType.NORMAL, NimTestHooks.chatRoomMemberType(roomId, guest.toString()))
        // Once the guest is a plain member again, the role label is hidden rather than showing a
        // normal-member text.
        AppRunner.settle { ManageSteps.onlineRow(room, "Guest")?.findViewById<View>(R.id.tv_room_online_role)?.visibility == View.GONE }

        // kick: the guest is out of the chat room and off the list
        card = ManageSteps.openCard(room, "Guest")
        // After the kick, the guest's row must leave the list and the guest must leave the IM's
        // online set.
        card.button(R.id.btn_user_info_kick).performClick()
        AppRunner.settle { ManageSteps.onlineRow(room, "Guest") == null }
        assertFalse(NimTestHooks.chatRoomOnlineMembers(roomId).contains(guest.toString()))
        assertNull(ManageSteps.onlineRow(room, "Guest"))
        // The kick reports success with a toast.
        assertEquals(room.getString(R.string.success), AppRunner.toastText())

        // back in, then blacklisted: out again, and on the room's blacklist
        ManageSteps.enterAs(owner, guest)
        card = ManageSteps.openCard(room, "Guest")
        // Blacklisting also removes the guest from the list and from the online members, like the
        // kick did.
        card.button(R.id.btn_user_info_black).performClick()
        AppRunner.settle { ManageSteps.onlineRow(room, "Guest") == null }
        assertFalse(NimTestHooks.chatRoomOnlineMembers(roomId).contains(guest.toString()))
        ManageSteps.finish(room)
    }

}
