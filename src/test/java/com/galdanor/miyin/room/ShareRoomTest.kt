/*
 * Registers a test WeChat account with ShareSDK, then from my own room opens menu, share and the
 * WeChat option in the share dialog. The share is judged complete by the success toast and by a
 * custom notice message from me in the IM chat room's history, whose attachment must carry the
 * values 7 and 701.
 */
package com.galdanor.miyin.room

import android.view.View
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.galdanor.lib_business.room.attachment.RoomNoticeAttachment
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.dialog.ShareDialogFragment
import com.netease.nimlib.sdk.NimTestHooks
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job: share the room (menu → share → WeChat): the share completes and the room is told with a notice message. */
@RunWith(RobolectricTestRunner::class)
class ShareRoomTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun sharingTheRoomTellsTheRoom() {
        // The test account must be set before the share is tapped, so the WeChat share completes
        // without a real client.
        ShareSDK.setTestAccount(Wechat.NAME, "wx-581", "token", "Moe", "")
        val room = RoomSteps.logInAndOpenMyRoom("13800000591", nick = "Moe")
        val me = RoomSteps.uidOf("13800000591").toString()
        val roomId = RoomInfoCache.INSTANCE.room!!.roomId.toString()

        // Opens the room menu and taps its share item.
        RoomSteps.menuItem(room, R.id.tv_room_share).performClick()
        AppRunner.settle(300)
        // The share dialog is a fragment on the room's fragment manager; first throws if it never
        // appeared.
        val dialog = room.supportFragmentManager.fragments.first { it is ShareDialogFragment }
        dialog.view!!.findViewById<View>(R.id.tv_share_weixin).performClick()
        // The room is freshly opened, so the first message in its history is taken as the sign
        // that the share went through.
        AppRunner.settle { NimTestHooks.chatRoomHistory(roomId).isNotEmpty() }

        assertEquals(room.getString(R.string.share_success), AppRunner.toastText())
        val notice = NimTestHooks.chatRoomHistory(roomId).last()
        assertEquals(me, notice.fromAccount)
        assertEquals(MsgTypeEnum.custom, notice.msgType)
        val attachment = notice.attachment as RoomNoticeAttachment
        // The attachment's first and second values must be exactly 7 and 701.
        assertEquals(7, attachment.first)
        assertEquals(701, attachment.second)
        RoomSteps.stop(room)
    }
}
