/*
 * Lets the user adjust two audio levels from a bottom sheet: the music mixing volume and the
 * recording signal volume. onCreate loads both saved levels from preferences and shows them as
 * seek bar positions and percentage labels. It then attaches listeners that relabel and pass each
 * new value to the music view model while the user drags. Each label shows its level as a
 * percentage of that level's maximum, 100 for mixing and 400 for recording.
 */
package com.galdanor.miyin.room.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import cn.velrovo.utilscore.util.PreferencesUtils
import com.galdanor.lib_business.music.MusicViewModel
import com.galdanor.miyin.R
import com.galdanor.miyin.base.BaseBottomSheetDialog

/**
 * 音乐音量调试面板
 */
class MusicTunerDialog constructor(context: Context,
                                   /**
                                    * 播放器的ViewModle
                                    */
                                   private val musicViewModel: MusicViewModel) : BaseBottomSheetDialog(context), View.OnClickListener {


    /**
     * 录音音量最大值，理论上是400
     */
    private val recordingMax = 400

    /**
     * 混音音量最大值，理论上是100
     */
    private val audioMixingMax = 100

    /**
     * 录音当前音量
     */
    private var recordingSignalVolume = 50

    /**
     * 混音当前音量
     */
    private var audioMixingVolume = 50

    /**
     * The content view is set at construction, so the findViewById calls in onCreate find the
     * tuner layout.
     */
    init {
        setContentView(R.layout.dialog_bottom_music_tuner)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 50 is used when a preference has not been stored yet, matching the field initialisers.
        recordingSignalVolume = PreferencesUtils.getInt("adjustRecordingSignalVolume", 50)
        audioMixingVolume = PreferencesUtils.getInt("adjustAudioMixingVolume", 50)
        // Views are matched by id: the mixing label and seek bar get audioMixingVolume, and the
        // recording label and seek bar get recordingSignalVolume, whatever the local variable
        // names say.
        val recording: TextView = findViewById<TextView>(R.id.tv_adjust_audio_mixing_volume)
        recording.text = formatVolume(audioMixingVolume, false)
        val audioMixing: TextView = findViewById<TextView>(R.id.tv_adjust_recording_signal_volume)
        audioMixing.text = formatVolume(recordingSignalVolume, true)
        val sbAdjustRecordingSignalVolume = findViewById<SeekBar>(R.id.sb_adjust_audio_mixing_volume)
        // Progress is set before the listeners are attached, so restoring the saved levels does
        // not call the view model.
        sbAdjustRecordingSignalVolume.progress = audioMixingVolume
        val sbAdjustAudioMixingVolume = findViewById<SeekBar>(R.id.sb_adjust_recording_signal_volume)
        sbAdjustAudioMixingVolume.progress = recordingSignalVolume
        findViewById<SeekBar>(R.id.sb_adjust_audio_mixing_volume).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // fromUser is not checked, so this runs for any progress change and forwards every
            // intermediate value during a drag.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tv_adjust_audio_mixing_volume).text = formatVolume(progress, false)
                musicViewModel.setAudioMixingVolume(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        findViewById<SeekBar>(R.id.sb_adjust_recording_signal_volume).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tv_adjust_recording_signal_volume).text = formatVolume(progress, true)
                // The raw progress goes to the view model, on the 0 to 400 scale, not the
                // percentage shown in the label.
                musicViewModel.setRecordingVolume(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    /**
     * 格式化音量百分比
     */
    private fun formatVolume(volume: Int, isRecording: Boolean): String {
        // Integer percent of the level's maximum, rounded down: recording 200 gives 200*100/400 =
        // 50%, recording 3 gives 0%, and mixing 37 gives 37%.
        return if (isRecording) {
            "${(volume * 100 / recordingMax)}%"
        } else {
            "${(volume * 100 / audioMixingMax)}%"
        }
    }

    override fun onClick(v: View?) {

    }

}
