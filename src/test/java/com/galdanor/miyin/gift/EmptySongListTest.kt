/*
 * Checks the music panel's empty state. LocalSongs.install registers a media store with no songs,
 * the mic is turned on, and the panel is opened with BackgroundMusicTest's helper. The test
 * expects a no-music label in place of the list, and expects the play button to leave mixing
 * stopped.
 */
package com.galdanor.miyin.gift

import android.view.View
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.RoomSteps
import io.agora.rtc.AudioMixingTestHooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The music panel on a device without songs: it says so, and play plays nothing. */
@RunWith(RobolectricTestRunner::class)
class EmptySongListTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }
    }

    @Test
    fun noSongsOnTheDevice() {
        // install clears any songs a previous test added, because the songs list lives in a shared
        // object.
        LocalSongs.install()
        val room = RoomSteps.logInAndOpenMyRoom("13800000732", nick = "Ada")
        // The mic must be on, or the music icon only shows a toast and no panel opens.
        room.findViewById<View>(R.id.iv_room_mic).performClick()
        val panel = BackgroundMusicTest.openMusicPanel(room)
        // The empty label appears only after the asynchronous query returns with zero rows, so the
        // test waits for it.
        AppRunner.settle { panel.findViewById<View>(R.id.tv_no_music).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.tv_no_music).visibility)
        assertEquals(View.GONE, panel.findViewById<View>(R.id.music_list).visibility)
        // play with nothing to play: nothing plays
        panel.findViewById<View>(R.id.btn_play).performClick()
        // With no songs, play must not start mixing.
        assertFalse(AudioMixingTestHooks.isPlaying())
        RoomSteps.stop(room)
    }
}
