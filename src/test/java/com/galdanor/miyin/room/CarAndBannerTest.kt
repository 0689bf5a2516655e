/*
 * Sets a room activity on the server and opens my own room. Another account then enters the IM
 * chat room and sends a car message, as its own app would. The test checks that my room's car view
 * ends up holding an SVGA drawable. The banner configured first must become visible, and a click
 * on it must start H5Activity with the activity's page URL. The activity is set before the room
 * opens, so the room can find it when it loads.
 */
package com.galdanor.miyin.room

import android.view.View
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.others.activity.H5Activity
import com.netease.nimlib.sdk.NimTestHooks
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.MiYinServer
import server.RoomEndpoints

/** Job: the car entrance effect when a user with a car enters, and the room activity banner (activity/bar/room). */
@RunWith(RobolectricTestRunner::class)
class CarAndBannerTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun aCarEntrancePlaysAndTheBannerOpensItsPage() {
        RoomEndpoints.setRoomActivity("http://127.0.0.1:1/banner.png", "Spring", "http://127.0.0.1:1/spring.html")
        val room = RoomSteps.logInAndOpenMyRoom("13800000601")
        // The IM calls below address the chat room by this id, read from RoomInfoCache once my
        // room is open.
        val roomId = RoomInfoCache.INSTANCE.room!!.roomId.toString()

        // a user with a car enters: their app sends the car message, mine plays the effect
        val ned = MiYinServer.addAccount("13800000602", "secret", "Ned")
        NimTestHooks.enterChatRoom(roomId, ned.toString(), "Ned", "", null)
        val effect = "http://127.0.0.1:1/car.svga"
        // The raw JSON the car entrance carries; its data holds Ned's uid, nick, car and the
        // effect URL the effect is loaded from.
        NimTestHooks.sendChatRoomMessage(roomId, ned.toString(), null,
            "{\"first\":6,\"second\":601,\"data\":{\"carId\":3,\"carName\":\"Comet\",\"effect\":\"$effect\",\"nick\":\"Ned\",\"uid\":$ned}}")
        // (the stand-in's animations have no frames: played at once, the SVGA stays on the view)
        val car = room.findViewById<SVGAImageView>(R.id.rfs_svga_car)
        // Checked before settling, so the drawable is shown to appear only in reaction to the
        // message.
        assertTrue(car.drawable !is SVGADrawable)
        AppRunner.settle { car.drawable is SVGADrawable }
        assertTrue(car.drawable is SVGADrawable)

        // the banner shows; a click opens its page
        val banner = room.findViewById<View>(R.id.iv_room_activity)
        AppRunner.settle { banner.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, banner.visibility)
        banner.performClick()
        // Read right after the click with no wait, so the start must happen synchronously.
        val intent = shadowOf(room).nextStartedActivity
        assertEquals(H5Activity::class.java.name, intent.component?.className)
        assertEquals("http://127.0.0.1:1/spring.html", intent.getStringExtra("url"))
        RoomSteps.stop(room)
    }
}
