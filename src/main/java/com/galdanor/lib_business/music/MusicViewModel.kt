/*
 * Drives background-music playback through the shared audio engine's mixing calls, keeping a
 * play-state code and the current item, and forwards list loading, adding and release to the
 * repository. The two volume levels are read from preferences at construction, saved on every
 * change, and reapplied before each start. Each engine call returns an int that the code treats as
 * success only when 0, and playState changes only then. togglePlayPause and playMedia pick resume,
 * play or pause from that state.
 */
package com.galdanor.lib_business.music

import android.arch.lifecycle.LiveData
import cn.velrovo.utilscore.util.PreferencesUtils
import com.galdanor.lib_business.BaseViewModel
import com.galdanor.lib_business.agora.AgoraManager
import com.galdanor.lib_business.vo.Resource

class MusicViewModel(private val musicRepository : MusicRepository2) : BaseViewModel() {

    private val agoraEngine = AgoraManager.sInstance
    private var recordingVolume: Int = 50 // 录音音量
    private var audioMixingVolume: Int = 50 // 混音音量
    private var playState: Int = 0 // 当前播放状态,0播放停止,1播放中,2暂停,3恢复
    private var currentMedia: MediaItem? = null  // 当前的音乐文件
    /**
     * Missing preference keys fall back to 50, matching the field defaults.
     */
    init {
        recordingVolume = PreferencesUtils.getInt(
            "adjustRecordingSignalVolume",
            50
        )
        audioMixingVolume = PreferencesUtils.getInt(
            "adjustAudioMixingVolume",
            50
        )
    }


    fun release() {
        this.musicRepository.release()
    }

    fun getMediaList() : LiveData<Resource<List<MediaItem>>> {
        return musicRepository.getMediaList()
    }

    /**
     * The value is saved before the engine is asked, so it stays persisted even when the engine
     * call returns non-zero; the engine's code is returned.
     */
    fun setRecordingVolume(volume: Int): Int {
        this.recordingVolume = volume
        PreferencesUtils.putInt(
            "adjustRecordingSignalVolume",
            volume
        )
        return this.agoraEngine.adjustRecordingVolume(this.recordingVolume)
    }

    fun setAudioMixingVolume(volume: Int): Int {
        this.audioMixingVolume = volume
        PreferencesUtils.putInt(
            "adjustAudioMixingVolume",
            volume
        )
        return this.agoraEngine.adjustAudioMixingVolume(this.audioMixingVolume)
    }


    /**
     * 播放给定路径的音频文件
     *
     * @param audioFilePath 音频文件路径
     */
    fun play(audioFilePath: String?, loopback: Boolean, replace: Boolean, cycle: Int): Int {
        // A null or empty path returns -1 without touching the engine or playState.
        if (audioFilePath != null && audioFilePath.isNotEmpty()) {
            // Reapplies the stored volumes so mixing starts at the saved levels.
            setAudioMixingVolume(this.audioMixingVolume)
            setRecordingVolume(this.recordingVolume)
            val returnValue =
                this.agoraEngine.startAudioMixing(audioFilePath, loopback, replace, cycle)
            // A failed start sets state 0 (stopped) even if it was paused before.
            this.playState = if (returnValue == 0) 1 else 0
            return returnValue
        }
        return -1
    }

    /**
     * 停止播放音频文件及混音
     */
    private fun syncStopState(): Int {
        val returnValue = agoraEngine.stopAudioMixing()
        // On failure the previous state is kept.
        this.playState = if (returnValue == 0) 0 else this.playState
        return returnValue
    }

    /**
     * 继续播放音频文件及混音
     */
    fun resume(): Int {
        val returnValue = this.agoraEngine.resumeAudioMixing()
        this.playState = if (returnValue == 0) 3 else this.playState
        return returnValue
    }

    /**
     * 暂停播放音频文件及混音
     */
    fun pause(): Int {
        val returnValue = this.agoraEngine.pauseAudioMixing()
        this.playState = if (returnValue == 0) 2 else this.playState
        return returnValue
    }

    /**
     * 判断是否正在播放
     */
    fun isPlaying(): Boolean {
        return playState == 1
    }
    /**
     * 判断是否播放停止
     */
    fun isStopped() : Boolean {
        return playState == 0
    }

    /**
     * 判断是否暂停播放
     */
    fun isPaused(): Boolean {
        return playState == 2
    }

    /**
     * 判断是否播放继续播放
     */
    fun isResumed(): Boolean {
        return playState == 3
    }

    /**
     * Example: state 2 resumes to 3; state 0 replays the current item once (cycle 1), and with no
     * current item play returns -1 and nothing changes; state 1 or 3 pauses to 2.
     */
    fun togglePlayPause() {
        if (isPaused()) {
            resume()
        } else if (isStopped()) {
            play(currentMedia?.localUri, false, false, 1)
        } else if (isPlaying() || isResumed()) {
            pause()
        }
    }

    /**
     * currentMedia is cleared only when the stop returned 0.
     */
    fun clearIfStopped() {
        if (syncStopState() == 0) {
            this.currentMedia = null
        }
    }

    /** Stops the background music (the room screen's name for [clearIfStopped]). */
    fun stopMusic() = clearIfStopped()

    /**
     * Resuming needs a paused state, a current item and equal ids; ids are nullable, so a null
     * media also matches a current item whose id is null.
     */
    fun playMedia(media: MediaItem?) {
        // 暂停中的同一首音乐则继续播放
        if (isPaused() && this.currentMedia != null &&
            currentMedia?.id == media?.id) {
            resume()
            return
        }
        this.currentMedia = media
        // The stop result is ignored and playState is not updated here; play then sets it from the
        // start result.
        agoraEngine.stopAudioMixing()
        play(currentMedia?.localUri, false, false, 1)
    }


    /**
     * A null item is ignored and never reaches the repository.
     */
    fun addMedia(media: MediaItem?) {
        if (media == null) {
            return
        }
        musicRepository.addMedia(media)
    }

    fun getCurrentMedia() : MediaItem? {
        return currentMedia
    }

    companion object {
    }
}
