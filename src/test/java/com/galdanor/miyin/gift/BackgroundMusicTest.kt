package com.galdanor.miyin.gift

import android.app.Dialog
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.galdanor.miyin.AppRunner
import com.galdanor.miyin.R
import com.galdanor.miyin.room.RoomSteps
import io.agora.rtc.AudioMixingTestHooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Job: background music on the mic in my room: the device's songs listed, play, pause, resume,
 * next, the music's and the mic's volumes, stop (mic off), through the voice engine's audio mixing.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundMusicTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            AppRunner.startServer()
        }

        /** Room screen → music icon → the menu's [item] (tv_music_player or tv_music_tuner): its panel. */
        fun openMusicMenu(room: android.app.Activity, item: Int): Dialog {
            val before = ShadowDialog.getLatestDialog()
            room.findViewById<View>(R.id.iv_room_music).performClick()
            val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            assertTrue(menu.isShowing)
            menu.contentView.findViewById<View>(item).performClick()
            return GiftSteps.shownDialog(before)
        }

        fun openMusicPanel(room: android.app.Activity): Dialog = openMusicMenu(room, R.id.tv_music_player)

        fun songRows(panel: Dialog): List<View> {
            GiftSteps.layOut(panel.window!!.decorView)
            val list = panel.findViewById<RecyclerView>(R.id.music_list)
            return GiftSteps.find(list) { it.parent === list }
        }
    }

    @Test
    fun playPauseNextVolumesAndStop() {
        LocalSongs.install()
        val first = LocalSongs.add("Morning", "Ann", 185_000)
        val second = LocalSongs.add("Evening", "Ben", 200_000)
        var room = RoomSteps.logInAndOpenMyRoom("13800000731", nick = "Ada")
        // my mic is off when I open my room: music needs it on
        room.findViewById<View>(R.id.iv_room_music).performClick()
        assertEquals(room.getString(R.string.open_mic_first), AppRunner.toastText())
        room.findViewById<View>(R.id.iv_room_mic).performClick()

        // the songs on the device are listed
        var panel = openMusicPanel(room)
        AppRunner.settle { panel.findViewById<RecyclerView>(R.id.music_list).adapter!!.itemCount == 2 }
        val rows = songRows(panel)
        assertEquals(listOf("Morning", "Evening"), rows.map { it.findViewById<TextView>(R.id.tv_music_title).text.toString() })
        assertEquals("Ann", rows[0].findViewById<TextView>(R.id.tv_music_author).text.toString())

        // play the first, pause, go on, next
        rows[0].performClick()
        assertTrue(AudioMixingTestHooks.isPlaying())
        assertEquals(first.file.absolutePath, AudioMixingTestHooks.file())
        assertEquals("Morning", panel.findViewById<TextView>(R.id.tv_music_title_bottom).text.toString())
        panel.findViewById<View>(R.id.btn_play).performClick()
        assertTrue(AudioMixingTestHooks.isPaused())
        panel.findViewById<View>(R.id.btn_play).performClick()
        assertTrue(AudioMixingTestHooks.isPlaying())
        panel.findViewById<View>(R.id.btn_play_next).performClick()
        assertTrue(AudioMixingTestHooks.isPlaying())
        assertEquals(second.file.absolutePath, AudioMixingTestHooks.file())
        assertEquals("Evening", panel.findViewById<TextView>(R.id.tv_music_title_bottom).text.toString())

        // turned sideways with the panel and the tuner open: both come back, the song still shown
        openMusicMenu(room, R.id.tv_music_tuner)
        room = RoomSteps.recreate(room)
        val sheets = { ShadowDialog.getShownDialogs().distinct().filter { it is BottomSheetDialog && it.isShowing && it.ownerActivity === room } }
        AppRunner.settle { sheets().size == 2 }
        assertEquals(2, sheets().size)
        panel = sheets().first { it.findViewById<View>(R.id.tv_music_title_bottom) != null }
        assertEquals("Evening", panel.findViewById<TextView>(R.id.tv_music_title_bottom).text.toString())
        sheets().forEach { it.dismiss() }

        // the tuner: the music's volume and the mic's
        val tuner = openMusicMenu(room, R.id.tv_music_tuner)
        tuner.findViewById<SeekBar>(R.id.sb_adjust_audio_mixing_volume).progress = 30
        tuner.findViewById<SeekBar>(R.id.sb_adjust_recording_signal_volume).progress = 200
        assertEquals(30, AudioMixingTestHooks.mixingVolume())
        assertEquals(200, AudioMixingTestHooks.recordingVolume())
        assertEquals("30%", tuner.findViewById<TextView>(R.id.tv_adjust_audio_mixing_volume).text.toString())
        assertEquals("50%", tuner.findViewById<TextView>(R.id.tv_adjust_recording_signal_volume).text.toString())
        tuner.dismiss()

        // mic off: the music stops
        room.findViewById<View>(R.id.iv_room_mic).performClick()
        assertFalse(AudioMixingTestHooks.isPlaying())
        assertFalse(AudioMixingTestHooks.isPaused())
        RoomSteps.stop(room)
    }
}
