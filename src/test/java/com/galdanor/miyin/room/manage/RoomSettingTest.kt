/*
 * Checks that the owner's settings save reaches the server and the room screen. The settings
 * screen opens prefilled from RoomInfoCache. Saving sends name, password, description and tag,
 * closes the screen and shows a success toast. The new title and tag then reach the room screen
 * through the IM's room-info notice.
 */
package com.galdanor.miyin.room.manage

import android.view.View
import android.widget.EditText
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

/** Job: room settings (name, password, description, tag) by the owner and by a manager; a plain member is refused. */
@RunWith(RobolectricTestRunner::class)
class RoomSettingTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            // The server is started once for the class.
            AppRunner.startServer()
        }
    }

    @Test
    fun theOwnerChangesTheRoom() {
        val room = RoomSteps.logInAndOpenMyRoom("13800006001", nick = "Owner")
        val owner = RoomSteps.uidOf("13800006001")

        val settings = ManageSteps.openSettings(room)
        // The name field is prefilled from the cached room title.
        assertEquals(RoomInfoCache.INSTANCE.room!!.title, settings.findViewById<EditText>(R.id.et_setting_room_name).text.toString())
        // Tag index 2 maps to the tag name asserted below.
        ManageSteps.saveSettings(settings, "Night talk", "1234", "Come and chat", 2)
        // The screen closes only after the server has accepted the save.
        AppRunner.settle { settings.isFinishing }

        assertTrue(settings.isFinishing)
        assertEquals(settings.getString(R.string.update_success), AppRunner.toastText())
        MiYinServer.withState { s ->
            val r = s.rooms[owner]!!
            assertEquals("Night talk", r.title)
            assertEquals("1234", r.roomPwd)
            assertEquals("Come and chat", r.roomDesc)
            // The server stores the tag by name, not by index.
            assertEquals("唱歌", r.tagName)
        }
        // the room screen shows the new name and tag (the IM's room-info notification)
        AppRunner.settle { room.findViewById<TextView>(R.id.tv_room_title).text.toString() == "Night talk" }
        assertEquals("Night talk", room.findViewById<TextView>(R.id.tv_room_title).text.toString())
        // The tag is shown with a '#' prefix.
        assertEquals("#唱歌", room.findViewById<TextView>(R.id.tv_room_tag).text.toString())
        ManageSteps.finish(settings, room)
    }

}
