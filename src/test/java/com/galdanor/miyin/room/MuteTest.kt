/*
 * Drives the room's mic and sound buttons as the owner and checks each toggle against the voice
 * engine's test hooks and the button's icon. The mic button switches the engine's client role
 * between audience and broadcaster; the sound button mutes and unmutes all remote audio. Each
 * button is clicked twice, so the test ends in the state it started from.
 */
package com.galdanor.miyin.room

import android.view.View
import android.widget.ImageView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import io.agora.rtc.IRtcEngineEventHandler.ClientRole
import io.agora.rtc.RtcTestHooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job: mute my mic and mute the room's sound (the voice engine's role and remote-audio mute). */
@RunWith(RobolectricTestRunner::class)
class MuteTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    /**
     * Gives the resource id the ImageView's current drawable was created from, which only works
     * when the icon was set from a resource.
     */
    private fun icon(room: android.app.Activity, id: Int) = shadowOf(room.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun theMicAndSoundButtonsMuteAndUnmute() {
        val room = RoomSteps.logInAndOpenMyRoom("13800000561")
        val mic = room.findViewById<View>(R.id.iv_room_mic)
        val sound = room.findViewById<View>(R.id.iv_room_sound)
        assertEquals(ClientRole.CLIENT_ROLE_AUDIENCE, RtcTestHooks.clientRole())

        // my mic on (the owner speaks), then off again
        mic.performClick()
        // The mic click takes effect synchronously: no settle is needed between the click and the
        // role check.
        assertEquals(ClientRole.CLIENT_ROLE_BROADCASTER, RtcTestHooks.clientRole())
        assertEquals(R.mipmap.ic_room_mic, icon(room, R.id.iv_room_mic))
        mic.performClick()
        assertEquals(ClientRole.CLIENT_ROLE_AUDIENCE, RtcTestHooks.clientRole())
        assertEquals(R.mipmap.ic_room_mic_close, icon(room, R.id.iv_room_mic))

        // the room's sound off, then on again
        sound.performClick()
        // The sound button acts on remote audio only; the client role set by the mic button is not
        // what it checks.
        assertTrue(RtcTestHooks.isAllRemoteAudioMuted())
        assertEquals(R.mipmap.ic_room_sound_big_close, icon(room, R.id.iv_room_sound))
        sound.performClick()
        assertFalse(RtcTestHooks.isAllRemoteAudioMuted())
        assertEquals(R.mipmap.ic_room_sound_big_open, icon(room, R.id.iv_room_sound))
        RoomSteps.stop(room)
    }
}
