/*
 * Shared steps for the gift package's tests. takeSeat adds a user to a room through the IM hooks.
 * setGold, gold and diamonds read and write account fields in the server's state, and roomMessages
 * reads the chat room's history from the hooks. shownDialog, layOut, find and passTime drive and
 * inspect views on Robolectric's main looper. screenText builds on find and on a RecyclerView's
 * adapter to render the room's message list as text.
 */
package com.galdanor.miyin.gift

import android.app.Dialog
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.netease.nimlib.sdk.NimTestHooks
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.MiYinServer
import java.time.Duration

/** The steps a user takes in a room for gifts, faces and music, shared by the tests of this package. */
internal object GiftSteps {

    /** Another user [uid] enters chat room [roomId] and takes mic seat [position] (as the app's own mic-up does). */
    fun takeSeat(roomId: Long, uid: Long, nick: String, position: Int) {
        // User info is registered before the enter and the queue update, so the nick and gender
        // are there when the app reacts to them.
        NimTestHooks.putUserInfo(uid.toString(), nick, "", 1)
        NimTestHooks.enterChatRoom(roomId.toString(), uid.toString(), nick, "", null)
        // The queue key is the seat position as text; the value is the JSON for the seated member,
        // with an empty avatar and gender 1.
        NimTestHooks.updateQueue(roomId.toString(), uid.toString(), position.toString(),
            "{\"uid\":$uid,\"nick\":\"$nick\",\"avatar\":\"\",\"gender\":1}", true)
    }

    fun setGold(uid: Long, gold: Long) {
        // The `!!` throws if the uid has no account on the server.
        MiYinServer.withState { it.accounts[uid]!!.gold = gold }
    }

    fun gold(uid: Long): Long = MiYinServer.withState { it.accounts[uid]!!.gold }

    fun diamonds(uid: Long): Double = MiYinServer.withState { it.accounts[uid]!!.diamonds }

    /** The messages sent in chat room [roomId], oldest first (the IM replacement's record). */
    fun roomMessages(roomId: Long): List<ChatRoomMessage> = NimTestHooks.chatRoomHistory(roomId.toString())

    /** The dialog a click opened (waits for it to show). */
    fun shownDialog(before: Dialog?): Dialog {
        // The check uses identity against the dialog shown before the click, because the latest
        // dialog is the same object until the click opens a new one.
        AppRunner.settle { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        return ShadowDialog.getLatestDialog()!!.also { layOut(it.window!!.decorView) }
    }

    /** Measures and lays out [root] at a phone's size, so lists have their rows. */
    fun layOut(root: View) {
        // The width is exactly 1080, but the height is at most 1920, so a dialog can wrap its
        // content.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
    }

    /** Lets [ms] of app time pass (delayed work on the main looper runs). */
    fun passTime(ms: Long) {
        // Only runs tasks whose delay falls within the given time, so later animation steps stay
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** The views under [root] (itself included) that [match]. */
    fun find(root: View, match: (View) -> Boolean): List<View> {
        // Walks the tree depth-first with the root first, so matches come out in document order.
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (match(v)) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** The room's message list as text, one message a line (each row bound as the list shows it). */
    fun screenText(room: android.app.Activity): String {
        // The message list is taken as the first RecyclerView under room_screen; `first()` throws
        // if there is none.
        val list = find(room.findViewById(R.id.room_screen)) { it is RecyclerView }.first() as RecyclerView
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).joinToString("\n") { i ->
            @Suppress("UNCHECKED_CAST")
            val rows = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            // Each row gets a new holder, bound off-screen, so rows that are not laid out or are
            // scrolled off still turn into text.
            val holder = rows.createViewHolder(list, rows.getItemViewType(i))
            rows.bindViewHolder(holder, i)
            // The texts of one row are joined with spaces, and rows are separated by newlines.
            find(holder.itemView) { it is android.widget.TextView }.joinToString(" ") { (it as android.widget.TextView).text }
        }
    }
}
