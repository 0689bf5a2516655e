/*
 * Wraps one RtcEngine for voice chat rooms: joinChannel fetches an app ID from KeyCenter when no
 * engine exists yet, sets the engine up for live broadcasting with volume reports, then joins as
 * audience. Client role, audience mode and remote-mute state are kept as local flags, which join
 * and leave reset. An inner event handler takes SDK callbacks, posts them to the main looper and
 * turns them into RoomEvent values on ChatRoomManager's roomEvents. Volume reports also enforce
 * the mic-queue rules and a silence timeout. The mixing and volume methods forward to the engine
 * and return -1 when there is none.
 */
package com.galdanor.lib_business.agora

import android.annotation.SuppressLint
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.support.annotation.MainThread
import android.text.TextUtils
import android.util.Log
import cn.velrovo.utilscore.UtilsCore
import cn.velrovo.utilscore.log.LogUtils
import com.galdanor.lib_business.im.api.ChatRoomManager
import com.galdanor.lib_business.key.KeyCenter
import com.galdanor.lib_business.room.source.local.RoomInfoCache
import com.galdanor.lib_business.room.vo.RoomEvent
import com.galdanor.lib_business.user.cache.UserInfoCache
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.IRtcEngineEventHandlerEx
import io.agora.rtc.RtcEngine
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlin.Pair

class AgoraManager private constructor() {
    companion object {
        /**
         * Used as the volume report interval and as the step added to silentMs for each quiet
         * report, so it is also the time unit of the silence timeout.
         */
        val VOLUME_INTERVAL_MS = 600
        val sInstance: AgoraManager by lazy { AgoraManager() }
    }

    /**
     * Stays null until initEngine succeeds, and every forwarding call checks it.
     */
    private var rtcEngine: RtcEngine? = null

    /**
     * True only after muteAllRemoteAudio(true) got 0 from the SDK; doJoinChannel and leaveChannel
     * reset it.
     */
    private var allRemoteMuted: Boolean = false
    private var mainHandler: Handler? = null
    private var eventHandler: EngineEventHandler? = null
    /**
     * Holds (uid, volume) pairs, cleared and refilled on every volume report before being attached
     * to a SPEAK_STATE_CHANGE event.
     */
    private val volumeInfos = ArrayList<Pair<Int, Int>>()

    /**
     * Records the last role requested through setClientRole, whether or not the engine accepted
     * it.
     */
    private var clientRole = IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE
    private var audienceMode = true
    private var speakerEnabled = true
    fun setSpeakerEnabled(enabled: Boolean) {
        this.speakerEnabled = enabled
    }
    fun isSpeakerEnabled(): Boolean {
        return speakerEnabled
    }

    /**
     * A null or empty appId returns with nothing changed; the main handler and event handler are
     * created once and reused.
     */
    fun initEngine(appId: String?) {
        if (TextUtils.isEmpty(appId)) {
            return
        }
        if (mainHandler == null) {
            mainHandler = Handler(Looper.getMainLooper())
        }
        if (eventHandler == null) {
            eventHandler = EngineEventHandler(mainHandler!!)
        }
        try {
            // Any SDK creation failure is rethrown as a RuntimeException carrying the stack trace,
            // so it reaches the caller.
            rtcEngine = RtcEngine.create(UtilsCore.get().context, appId, if (rtcEngine == null) eventHandler else null)
        } catch (e: Exception) {
            throw RuntimeException(("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e)))
        }

        // 设置频道模式为直播
        val ret = rtcEngine?.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
        // The SDK reports success as 0, and a null result (no engine) is logged as failure.
        LogUtils.log("设置频道模式为直播" + if (ret != null && ret == 0) "成功" else "失败")

        rtcEngine?.setAudioProfile(0, 1)

        rtcEngine?.enableAudio()
        // Asks for a volume report every VOLUME_INTERVAL_MS, and each report reaches
        // onAudioVolumeIndication.
        rtcEngine?.enableAudioVolumeIndication(VOLUME_INTERVAL_MS, 3)
        rtcEngine?.setDefaultAudioRoutetoSpeakerphone(true)
        // Writes the SDK log to <external storage>/<packageName>/log/agora-rtc.log.
        rtcEngine?.setLogFile(Environment.getExternalStorageDirectory().toString() + File.separator
                + UtilsCore.get().context.packageName + "/log/agora-rtc.log")
    }

    @SuppressLint("CheckResult")
    fun joinChannel(roomId: Long?, uid: Long?) {
        if (roomId == null || uid == null) {
            return
        }
        if (rtcEngine != null) {
            doJoinChannel(roomId, uid)
            return
        }

        KeyCenter.sInstance.getAgoraAppId().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(BiConsumer { key: String?, error: Throwable? ->
                    if (error != null) {
                        LogUtils.logWarning(error.message)
                    } else {
                        initEngine(key)
                        doJoinChannel(roomId, uid)
                    }
                })
    }

    /**
     * Switches to audience before joining. The uid is narrowed with toInt, so 4294967297L becomes
     * 1. ChatRoomManager.onRoomEntered runs only when joinChannel returns 0.
     */
    private fun doJoinChannel(roomId: Long, uid: Long) {
        //进房间默认听众模式
        setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE)
        val ret = rtcEngine?.joinChannel(null, roomId.toString(), null, uid.toInt())
        audienceMode = true
        allRemoteMuted = false
        LogUtils.logDebug("joinChannel 结果=$ret")
        if (ret != null && ret == 0) {
            ChatRoomManager.instance.onRoomEntered()
        }
    }

    /**
     * Resets the local role and flags even when there is no engine.
     */
    fun leaveChannel() {
        rtcEngine?.leaveChannel()
        clientRole = IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE
        //退出房间默认听众模式
        audienceMode = true
        allRemoteMuted = false
        LogUtils.logDebug("退出声网房间...")
    }
    /**
     * Stores the role before calling the engine and returns null when there is no engine,
     * otherwise the SDK result.
     */
    fun setClientRole(role: Int): Int? {
        this.clientRole = role
        return rtcEngine?.setClientRole(clientRole)
    }

    /**
     * Returns -1 for null arguments and null when there is no engine; the uid is narrowed to Int.
     */
    fun muteRemoteAudio(muteUid: Long?, mute: Boolean?): Int? {
        if (muteUid == null || mute == null) {
            return -1
        }
        return rtcEngine?.muteRemoteAudioStream(muteUid.toInt(), mute)
    }

    fun muteAllRemoteAudio(mute: Boolean) {
        val ret = rtcEngine?.muteAllRemoteAudioStreams(mute)
        // Unmuting, a failed call or a missing engine all leave the flag false.
        allRemoteMuted = ret != null && ret == 0 && mute
    }

    fun isAllRemoteMuted(): Boolean {
        return allRemoteMuted
    }

    /**
     * false requests broadcaster and true requests audience. audienceMode becomes true only if
     * audience was asked for and the SDK returned 0, so without an engine the flag is false even
     * though clientRole holds audience.
     */
    fun setAudienceMode(mode: Boolean) {
        val ret = if (!mode) setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER)
        else setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE)
        audienceMode = ret != null && ret == 0 && mode
    }

    fun isAudienceMode(): Boolean {
        return audienceMode
    }

    /**
     * Callbacks that update roomEvents or shared state post their work to mainHandler, so those
     * updates run on the main looper.
     */
    private class EngineEventHandler(private val mainHandler: Handler) : IRtcEngineEventHandlerEx() {
        override fun onActiveSpeaker(uid: Int) {
            super.onActiveSpeaker(uid)
            LogUtils.logDebug("onActiveSpeaker uid=$uid")
        }

        /**
         * Counts milliseconds of silence from the local user; only checkLowVolume changes it.
         */
        private var silentMs = 0

        override fun onUserJoined(uid: Int, elapsed: Int) {
            super.onUserJoined(uid, elapsed)
            LogUtils.logDebug("onUserJoined uid=$uid")
        }

        override fun onLeaveChannel(stats: IRtcEngineEventHandler.RtcStats?) {
            super.onLeaveChannel(stats)
            LogUtils.logDebug("onLeaveChannel stats=$stats")
        }

        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            super.onJoinChannelSuccess(channel, uid, elapsed)
            LogUtils.logDebug("$uid 加入声网频道channel=" + channel + " 成功")
        }

        override fun onLastmileQuality(quality: Int) {
            super.onLastmileQuality(quality)
            mainHandler.post {
                // Poor or worse quality raises NETWORK_BAD, and better quality emits nothing.
                if (quality >= Constants.QUALITY_POOR) {
                    ChatRoomManager.instance.roomEvents.setValue(RoomEvent().setEvent(RoomEvent.RTC_ENGINE_NETWORK_BAD))
                }
            }
        }

        override fun onConnectionInterrupted() {
            super.onConnectionInterrupted()
            mainHandler.post {
                ChatRoomManager.instance.roomEvents.setValue(RoomEvent().setEvent(RoomEvent.RTC_ENGINE_NETWORK_CLOSE))
            }
        }


        /**
         * A lost connection raises the same NETWORK_CLOSE event as an interrupted one.
         */
        override fun onConnectionLost() {
            super.onConnectionLost()
            mainHandler.post {
                ChatRoomManager.instance.roomEvents.setValue(RoomEvent().setEvent(RoomEvent.RTC_ENGINE_NETWORK_CLOSE))
            }
        }

        /**
         * Only the current user counts. Any report above 10 resets the counter, and each quieter
         * one adds 600 ms. The 20-minute limit of 1,200,000 ms is therefore reached after 2000
         * quiet reports in a row. The user is then switched to audience, ROOM_MY_MIC_CLOSE is
         * emitted and the count restarts.
         */
        @MainThread
        private fun checkLowVolume(uid: Int, volume: Int) {
            val currentUid = UserInfoCache.instance.currentUid
            if (currentUid == null || uid != currentUid.toInt()) {
                return
            }
            if (volume > 10) {
                silentMs = 0
            } else {
                silentMs += VOLUME_INTERVAL_MS
            }

            //连续20分钟没说话
            if (silentMs >= 20 * 60 * 1000) {
                silentMs = 0
                LogUtils.logWarning("连续20分钟音量少于10，被关麦克风")
                sInstance.setAudienceMode(true)
                ChatRoomManager.instance.roomEvents.setValue(RoomEvent().setEvent(RoomEvent.ROOM_MY_MIC_CLOSE))
            }
        }

        /**
         * On the main looper: clears volumeInfos and maps uid 0 to the current user, skipping that
         * speaker if the current uid is unknown. Each speaker is then run through the silence
         * check and the queue rules.
         */
        override fun onAudioVolumeIndication(speakers: Array<IRtcEngineEventHandler.AudioVolumeInfo>?, totalVolume: Int) {
            super.onAudioVolumeIndication(speakers, totalVolume)
            mainHandler.post {
                if (sInstance.volumeInfos.size > 0) {
                    sInstance.volumeInfos.clear()
                }
                speakers?.forEach {

                    var iUid: Int? // 用户ID
                    /**
                     * uid 为 0 时返回的是本地用户的音量
                     */
                    if (it.uid == 0) {

                        iUid = UserInfoCache.instance.currentUid?.toInt()

                    }else{
                        iUid = it.uid
                    }

                    if (iUid != null) {
                        //检测是否小音量(是则提示用户麦克风被关)
                        checkLowVolume(iUid, it.volume)
                        //重新判定是否静音
                        val localUid = UserInfoCache.instance.currentUid
                        // Integer.MIN_VALUE is treated as not being on a mic position.
                        val queuePosition = RoomInfoCache.INSTANCE.getQueuePositionById(iUid.toLong())
                        if (queuePosition == Integer.MIN_VALUE && localUid != null && iUid == localUid.toInt()) {
                            //不在麦位上，切换为听众
                            sInstance.setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE)
                        } else if (queuePosition == Integer.MIN_VALUE && (localUid == null || iUid != localUid.toInt())) {
                            // A remote speaker who is not on the queue is muted again on every
                            // report in which they appear.
                            sInstance.muteRemoteAudio(iUid.toLong(), true)
                        }
                        // Only positions -1 through 7 are collected, so a speaker at position 8 or
                        // off the queue is left out of the event.
                        if (queuePosition >= -1 && queuePosition < 8) {
                            //只取前8个人物的音量
                            sInstance.volumeInfos.add(Pair(iUid, it.volume))
                        }
                    }
                }
                // No event is sent when no speaker qualified.
                if (sInstance.volumeInfos.size > 0) {
                    ChatRoomManager.instance.roomEvents.setValue(RoomEvent().setEvent(RoomEvent.SPEAK_STATE_CHANGE)
                            .setMicPositionList(sInstance.volumeInfos))
                }
            }
        }

        /**
         * Reports the end of mixing as a room event on the main looper.
         */
        override fun onAudioMixingFinished() {
            super.onAudioMixingFinished()
            mainHandler.post {
                ChatRoomManager.instance.roomEvents.setValue(RoomEvent().setEvent(RoomEvent.METHOD_ON_AUDIO_MIXING_FINISHED))
            }
        }
    }

    /**
     * Like the mixing methods below, returns -1 when there is no engine, otherwise the SDK's
     * result code.
     */
    fun adjustRecordingVolume(value: Int): Int {
        return rtcEngine?.adjustRecordingSignalVolume(value) ?: -1
    }

    fun adjustAudioMixingVolume(value: Int): Int {
        return rtcEngine?.adjustAudioMixingVolume(value) ?: -1
    }

    /**
     * Passes all arguments to the SDK unchanged.
     */
    fun startAudioMixing(filePath: String, loopback: Boolean, replace: Boolean, cycle: Int): Int {
        return rtcEngine?.startAudioMixing(filePath, loopback, replace, cycle) ?: -1
    }

    fun stopAudioMixing(): Int {
        return rtcEngine?.stopAudioMixing() ?: -1
    }

    fun resumeAudioMixing(): Int {
        return rtcEngine?.resumeAudioMixing() ?: -1
    }

    fun pauseAudioMixing(): Int {
        return rtcEngine?.pauseAudioMixing() ?: -1
    }
}
