/*
 * Helpers for the room-management tests: another account entering a room without an app of its
 * own, the room menu and settings screen, and the rows of lists and shown dialog fragments.
 * Screens are started through RoomSteps.next, so finish must be given each of them to stop their
 * controllers. List rows are read after a forced measure and layout, since a RecyclerView creates
 * its row views only when laid out.
 */
package com.galdanor.miyin.room.manage

import android.app.Activity
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.dialog.UserInfoDialog
import com.galdanor.miyin.room.RoomSteps
import com.galdanor.miyin.room.activity.ChatRoomActivity
import com.galdanor.miyin.room.activity.RoomSettingActivity
import com.netease.nimlib.sdk.NimTestHooks
import com.zhy.view.flowlayout.TagFlowLayout
import org.robolectric.shadows.ShadowDialog
import server.MiYinServer

/** The steps of the room-management tests: the room menu, the settings screen, other users in the room, list rows. */
internal object ManageSteps {

    /** The chat room id of [ownerUid]'s room. */
    fun roomIdOf(ownerUid: Long): String = MiYinServer.withState { s -> s.rooms[ownerUid]!!.roomId.toString() }

    /** Another user (an account on the server) enters [ownerUid]'s room, as that user's own app would: no nick or avatar given (the IM has them from the account). */
    fun enterAs(ownerUid: Long, uid: Long) {
        // Null nick and avatar leave the IM to take them from the account.
        NimTestHooks.enterChatRoom(roomIdOf(ownerUid), uid.toString(), null, null, null)
        // The server's online set is updated directly, as that user's app would have reported the
        // entry.
        MiYinServer.withState { s -> s.rooms[ownerUid]!!.onlineUids.add(uid) }
        // Gives the room screen time to hear of the new member.
        AppRunner.settle(300)
    }

    /** Room screen → the menu (top right): the menu's content view. */
    fun openMenu(room: ChatRoomActivity): View {
        // Taken before the click, so only a dialog newer than this one counts as the menu.
        val before = ShadowDialog.getLatestDialog()
        room.findViewById<View>(R.id.iv_room_menu).performClick()
        // Compared by identity, so an older menu dialog still around is never taken.
        val menu = { ShadowDialog.getLatestDialog()?.takeIf { it !== before }?.findViewById<View>(R.id.tv_room_setting) }
        AppRunner.settle { menu() != null }
        // The root view of the settings item is the menu's content view.
        return menu()!!.rootView
    }

    /** Room screen → menu → room settings. */
    fun openSettings(room: ChatRoomActivity): RoomSettingActivity {
        openMenu(room).findViewById<View>(R.id.tv_room_setting).performClick()
        val settings = RoomSteps.next(room, RoomSettingActivity::class.java)
        // Gives the settings screen a fixed 500 ms to load the room's current settings.
        AppRunner.settle(500)
        return settings
    }

    /** On the settings screen: types the settings, picks tag [tag] and saves. */
    fun saveSettings(settings: RoomSettingActivity, title: String, pwd: String, desc: String, tag: Int) {
        settings.findViewById<EditText>(R.id.et_setting_room_name).setText(title)
        settings.findViewById<EditText>(R.id.et_setting_room_pwd).setText(pwd)
        settings.findViewById<EditText>(R.id.et_setting_room_desc).setText(desc)
        val tags = settings.findViewById<TagFlowLayout>(R.id.room_tag_flow_layout)
        // The tag list loads after a delay; this waits for all 5 tags, so tag must be 0 to 4.
        AppRunner.settle { tags.childCount == 5 }
        tags.getChildAt(tag).performClick()
        // The toolbar's right text is the save action.
        settings.findViewById<View>(R.id.tv_tv_right_text).performClick()
    }

    /** The rows [list] shows now (laid out as on a phone screen). */
    fun rows(list: RecyclerView): List<View> {
        // Lays the list out at 1080 by 1920 pixels; without a layout the RecyclerView has no row
        // views and the result would be empty.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Only rows that fit the laid-out height are returned, which may be fewer than the adapter
        // holds.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The room's online list's row showing [nick], or null. */
    fun onlineRow(room: ChatRoomActivity, nick: String): View? =
        rows(room.findViewById(R.id.rv_online_list)).firstOrNull { it.findViewById<TextView>(R.id.tv_room_online_nick).text.toString() == nick }

    /** Taps [nick]'s row in the online list: the user card, with the user shown. */
    fun openCard(room: ChatRoomActivity, nick: String): UserInfoDialog {
        AppRunner.settle { onlineRow(room, nick) != null }
        onlineRow(room, nick)!!.performClick()
        AppRunner.settle {
            // Waits until the card shows the tapped nick, so the user's info has loaded into it.
            dialog(room, UserInfoDialog::class.java)?.view?.findViewById<TextView>(R.id.tv_user_info_nick)?.text?.toString() == nick
        }
        return dialog(room, UserInfoDialog::class.java)!!
    }

    /** Waits for [list] to show [count] rows; answers them. */
    fun awaitRows(list: RecyclerView, count: Int): List<View> {
        // Waits on the adapter count; the returned rows are those laid out, which may be fewer.
        AppRunner.settle { list.adapter?.itemCount == count }
        return rows(list)
    }

    /** The shown dialog fragment of class [cls] on [activity] (or in one of its fragments), or null. */
    fun <T : DialogFragment> dialog(activity: FragmentActivity, cls: Class<T>): T? = find(activity.supportFragmentManager, cls)

    /**
     * Searches depth-first, each fragment before its child fragments, and counts only a dialog
     * that is showing.
     */
    private fun <T : DialogFragment> find(fm: FragmentManager, cls: Class<T>): T? {
        for (f in fm.fragments) {
            if (cls.isInstance(f) && (f as DialogFragment).dialog?.isShowing == true) return cls.cast(f)
            find(f.childFragmentManager, cls)?.let { return it }
        }
        return null
    }

    /** The latest plain dialog's view with [id]. */
    fun latestDialogView(id: Int): View? = ShadowDialog.getLatestDialog()?.findViewById(id)

    /**
     * Stops the activities in the order given.
     */
    fun finish(vararg activities: Activity) {
        for (a in activities) RoomSteps.stop(a)
    }
}
