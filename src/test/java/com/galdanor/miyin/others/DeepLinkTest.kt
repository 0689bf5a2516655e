package com.galdanor.miyin.others

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.galdanor.lib_business.home.linked.LinkedInfoLiveData
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.others.activity.MiddleActivity
import com.galdanor.miyin.room.activity.ChatRoomActivity
import com.galdanor.miyin.user.AccountSteps
import com.galdanor.miyin.user.activity.RegisterActivity
import com.galdanor.miyin.user.widget.EditTextCountDownView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.MiYinServer

/** Job: a LinkedME link (MiddleActivity): the room and the sharer read, the room opened once the user is logged in. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun aLinkWithARoomOpensTheRoom() {
        val owner = MiYinServer.addAccount("13800004601", "pw", "Owner")
        // The room is created for the owner, so the owner's uid is what the link passes as
        // roomUid.
        MiYinServer.withState { s -> s.newRoom(s.accounts[owner]!!) }
        val sharer = MiYinServer.addAccount("13800004602", "pw", "Sharer")
        val main = OthersSteps.logIn("13800004603", "Guest")

        // The main screen is paused and stopped so the link screen can come up over it, as it
        // would on a device.
        main.pause().stop() // the link's screen comes over the main screen
        val middle = OthersSteps.openLink(mapOf("roomUid" to owner.toString(), "shareUid" to sharer.toString(), "linkedmeChannel" to "spring"))
        // The link screen only records the link and closes, so it is finishing as soon as setup
        // returns.
        assertTrue(middle.isFinishing)
        val info = LinkedInfoLiveData.instance.value!!
        assertEquals(sharer.toString(), info.uid)
        assertEquals("spring", info.channel)
        // The user was logged in when the link arrived, and the recorded info says so.
        assertTrue(info.isImLogin)

        // The room is started from the main screen when it resumes, not from the link screen.
        main.start().resume()
        val room = OthersSteps.nextIntent(main.get(), ChatRoomActivity::class.java)
        assertEquals(owner.toString(), OthersSteps.extra(room, "roomUid"))
        // once: the main screen coming back does not open it again
        main.pause().stop().start().resume()
        AppRunner.settle(300)
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }
}
