package com.galdanor.miyin.room

import android.Manifest
import android.view.View
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.base.Router
import com.galdanor.miyin.home.activity.MainActivity
import com.galdanor.miyin.home.viewWithText
import com.galdanor.miyin.room.activity.ChatRoomActivity
import com.galdanor.miyin.user.AccountSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.netease.nimlib.sdk.NimTestHooks
import server.MiYinServer

/** The steps a user takes to get into a chat room, shared by the room tests (and the gift/face/... ones). */
object RoomSteps {
    /** A phone-sized screen: the room's layout needs more height than Robolectric's default to show its message list. */
    const val PHONE = "w360dp-h720dp"


    private val controllers = HashMap<android.app.Activity, ActivityController<*>>()

    /** The screen [from] opens next (waits for it), started from its intent; [stop] ends it. */
    fun <T : android.app.Activity> next(from: android.app.Activity, cls: Class<T>): T {
        AppRunner.settle { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers[controller.get()] = controller
        return controller.get()
    }

    /** Turns a screen [next] started sideways: the screen built again from its saved state. */
    fun <T : android.app.Activity> recreate(activity: T): T {
        val controller = controllers.remove(activity)!!.recreate()
        controllers[controller.get()] = controller
        @Suppress("UNCHECKED_CAST")
        return controller.get() as T
    }

    /** Pauses and stops a screen [next] started. */
    fun stop(activity: android.app.Activity) {
        controllers.remove(activity)?.pause()?.stop()
    }

    /** The uid logged in (the server's account with [phone]). */
    fun uidOf(phone: String): Long = MiYinServer.accountByPhone(phone)!!.uid

    /** Lets the app record audio (the room asks for RECORD_AUDIO before entering). */
    fun grantMic() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** Whether the server has [uid] inside the room of [roomUid] (room/user/in reached it). */
    fun serverHasUserIn(roomUid: Long, uid: Long): Boolean =
        MiYinServer.withState { s -> s.rooms[roomUid]?.onlineUids?.contains(uid) == true }

    /** The accounts online in the IM chat room [roomId] (as the IM's backend sees them). */
    fun imMembers(roomId: Long): List<String> = NimTestHooks.chatRoomOnlineMembers(roomId.toString())

    /** Every text shown in the room's message list (RoomScreenView), one line each. */
    fun screenText(room: android.app.Activity): String {
        val sb = StringBuilder()
        fun walk(v: View) {
            if (v is android.widget.TextView) sb.append(v.text).append('\n')
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(room.findViewById(R.id.room_screen))
        return sb.toString()
    }

    /** The room menu (toolbar menu icon) opened: its item [id] (minimise, exit, close, share, settings). */
    fun menuItem(room: android.app.Activity, id: Int): View {
        room.findViewById<View>(R.id.iv_room_menu).performClick()
        AppRunner.settle(200)
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id)
    }

    /** Creates the account [phone] (unless there) and logs it in: the main screen. */
    fun logIn(phone: String, password: String = "secret", nick: String? = null): MainActivity {
        if (MiYinServer.accountByPhone(phone) == null) MiYinServer.addAccount(phone, password, nick)
        return AccountSteps.logInWithPhone(phone, password)
    }

    /** Main screen → Home tab's + icon → my own room (opened on the server), entered. */
    fun openMyRoom(main: MainActivity): ChatRoomActivity {
        grantMic()
        main.findViewById<View>(R.id.iv_tool_bar_right_icon).performClick()
        val room = next(main, ChatRoomActivity::class.java)
        awaitEntered(room.roomUid)
        return room
    }

    /** Log in as [phone] and open my own room. */
    fun logInAndOpenMyRoom(phone: String, password: String = "secret", nick: String? = null): ChatRoomActivity =
        openMyRoom(logIn(phone, password, nick))

    /** Main screen → another user's room ([roomUid] = its owner), as Router.openRoom opens it (home list, search, ...). */
    fun openRoom(main: MainActivity, roomUid: Long): ChatRoomActivity {
        grantMic()
        Router.openRoom(main, roomUid)
        return next(main, ChatRoomActivity::class.java)
    }

    /** Main screen → another user's (open, no password) room, entered. */
    fun enterRoom(main: MainActivity, roomUid: Long): ChatRoomActivity {
        val room = openRoom(main, roomUid)
        awaitEntered(roomUid)
        return room
    }

    /** Main screen → Home list → the room titled [title] ([roomUid] = its owner) tapped, entered. */
    fun enterFromHomeList(main: MainActivity, title: String, roomUid: Long): ChatRoomActivity {
        grantMic()
        val list = main.findViewById<View>(R.id.recycler_view)
        AppRunner.settle { viewWithText(list, title) != null }
        (viewWithText(list, title)!!.parent as View).performClick()
        val room = next(main, ChatRoomActivity::class.java)
        awaitEntered(roomUid)
        return room
    }

    /** Waits until I am in the room of [roomUid]: IM chat room entered, voice channel joined, server told. */
    fun awaitEntered(roomUid: Long) {
        val me = UserInfoCache.instance.currentUid!!
        val entered = { serverHasUserIn(roomUid, me) && RoomInfoCache.INSTANCE.room?.uid == roomUid }
        AppRunner.settle(30000, entered)
        assertTrue("entered room $roomUid", entered())
    }
}
