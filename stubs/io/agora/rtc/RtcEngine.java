// Stand-in for the Agora RTC SDK (io.agora.rtc), not served here: a voice engine with native libraries
// (a device). This engine sends and receives no audio. It keeps the state the app sets (channel, uid,
// client role, mute flags, audio mixing file, state and volumes) and fires, on the main Looper, the
// callbacks the app waits for: onJoinChannelSuccess after joinChannel, onLeaveChannel after
// leaveChannel, onAudioMixingFinished when mixing ends (stopAudioMixing, or the file played out when its
// length can be read), and onAudioVolumeIndication every interval while in a channel as a broadcaster
// with the local stream unmuted. There is no microphone here, so the local volume reported is 0.
package io.agora.rtc;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * Keeps one process-wide engine whose calls only record settings and post callbacks to the main
 * Looper, whereas the SDK delivers its callbacks on its own worker thread. Mixing play time is
 * tracked from elapsedRealtime across pause and resume, and volume reports are built from the
 * staged remote speakers plus a silent local user. The handler's other callbacks, such as
 * onUserJoined, onActiveSpeaker or onConnectionLost, are never fired by this engine, unlike the
 * SDK, which fires them as remote users and the network change.
 */
public class RtcEngine {
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    /** Volume indication intervals below this report nothing. */
    private static final int MIN_VOLUME_INTERVAL_MS = 10;
    /** The level of the local microphone: none here, so silence. */
    private static final int LOCAL_INPUT_VOLUME = 0;

    private static final int MIXING_STOPPED = 0;
    private static final int MIXING_PLAYING = 1;
    private static final int MIXING_PAUSED = 2;

    private static RtcEngine instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    private Context context;
    private String appId;
    private IRtcEngineEventHandler handler;

    private int channelProfile;
    private int audioProfile;
    private int audioScenario;
    private boolean audioEnabled;
    private int volumeIndicationInterval;
    private int volumeIndicationSmooth;
    private boolean defaultToSpeakerphone;
    private String logFile;

    private String channel;
    private int uid;
    private long joinedAt;
    private int clientRole = IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE;
    private boolean localAudioMuted;
    private boolean allRemoteAudioMuted;
    private final Set<Integer> mutedRemoteUids = new HashSet<>();
    private int recordingSignalVolume = 100;
    private int audioMixingVolume = 100;

    private String mixingFile;
    private boolean mixingLoopback;
    private boolean mixingReplace;
    private int mixingCycle;
    private int mixingState = MIXING_STOPPED;
    /** Length of the mixing file in ms, 0 when it can't be read. */
    private int mixingDurationMs;
    /** Play time before the current playing stretch. */
    private long mixingPlayedMs;
    private long mixingResumedAt;

    /** Remote users speaking in the channel (uid to volume 0-255), set through RtcTestHooks. */
    final java.util.Map<Integer, Integer> remoteSpeakers = new java.util.LinkedHashMap<>();

    private final Runnable volumeTick = this::onVolumeTick;
    private final Runnable mixingEnd = this::onMixingEnd;

    private RtcEngine() {
    }

    /**
     * One engine per process: a later call keeps the engine and its state, takes the new app id, and
     * keeps the current handler when null is passed. Throws for a null context or an empty app id.
     */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler)
            throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("RtcEngine.create: context is null");
        }
        if (appId == null || appId.trim().isEmpty()) {
            throw new IllegalArgumentException("RtcEngine.create: invalid app id \"" + appId + "\"");
        }
        if (instance == null) {
            instance = new RtcEngine();
        }
        synchronized (instance) {
            Context app = context.getApplicationContext();
            instance.context = app != null ? app : context;
            instance.appId = appId;
            if (handler != null) {
                instance.handler = handler;
            }
        }
        return instance;
    }

    static synchronized RtcEngine current() {
        return instance;
    }

    synchronized String appId() {
        return appId;
    }

    synchronized String channel() {
        return channel;
    }

    synchronized int uid() {
        return uid;
    }

    synchronized int clientRole() {
        return clientRole;
    }

    synchronized boolean localAudioMuted() {
        return localAudioMuted;
    }

    synchronized boolean allRemoteAudioMuted() {
        return allRemoteAudioMuted;
    }

    /** Drops the engine; the next create makes a new one. */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.mainHandler.removeCallbacks(instance.volumeTick);
            instance.mainHandler.removeCallbacks(instance.mixingEnd);
            instance = null;
        }
    }

    public synchronized int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public synchronized int setAudioProfile(int profile, int scenario) {
        audioProfile = profile;
        audioScenario = scenario;
        return 0;
    }

    public synchronized int enableAudio() {
        audioEnabled = true;
        return 0;
    }

    /** interval in ms (below 10: no reports); smooth is kept only. */
    public synchronized int enableAudioVolumeIndication(int interval, int smooth) {
        volumeIndicationInterval = interval;
        volumeIndicationSmooth = smooth;
        scheduleVolumeTicks();
        return 0;
    }

    /**
     * Only stores the flag; no audio route is changed, unlike the SDK.
     */
    public synchronized int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        defaultToSpeakerphone = defaultToSpeaker;
        return 0;
    }

    /**
     * Only stores the path; the SDK writes its log to this file, this engine writes nothing.
     */
    public synchronized int setLogFile(String filePath) {
        logFile = filePath;
        return 0;
    }

    /**
     * Joins channelName as optionalUid (0: the engine picks one). Fails with -2 for an empty name and
     * with -17 while already in a channel; otherwise onJoinChannelSuccess follows on the main Looper.
     */
    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        if (channel != null) {
            return ERR_JOIN_CHANNEL_REJECTED;
        }
        channel = channelName;
        uid = optionalUid != 0 ? optionalUid : 1 + random.nextInt(Integer.MAX_VALUE - 1);
        joinedAt = SystemClock.elapsedRealtime();
        final String joined = channel;
        final int joinedUid = uid;
        final long startedAt = joinedAt;
        mainHandler.post(() -> {
            IRtcEngineEventHandler h = currentHandler();
            if (h != null) {
                h.onJoinChannelSuccess(joined, joinedUid, (int) (SystemClock.elapsedRealtime() - startedAt));
            }
        });
        scheduleVolumeTicks();
        return 0;
    }

    /** Leaves the channel, if in one; onLeaveChannel follows on the main Looper. */
    public synchronized int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        channel = null;
        uid = 0;
        mutedRemoteUids.clear();
        mainHandler.removeCallbacks(volumeTick);
        mainHandler.post(() -> {
            IRtcEngineEventHandler h = currentHandler();
            if (h != null) {
                h.onLeaveChannel(stats);
            }
        });
        return 0;
    }

    public synchronized int setClientRole(int role) {
        if (role != IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER
                && role != IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE) {
            return ERR_INVALID_ARGUMENT;
        }
        clientRole = role;
        return 0;
    }

    /**
     * Only sets the flag that volume ticks read; no stream is sent either way.
     */
    public synchronized int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    public synchronized int muteRemoteAudioStream(int uid, boolean muted) {
        if (muted) {
            mutedRemoteUids.add(uid);
        } else {
            mutedRemoteUids.remove(uid);
        }
        return 0;
    }

    public synchronized int muteAllRemoteAudioStreams(boolean muted) {
        allRemoteAudioMuted = muted;
        return 0;
    }

    /** volume 0-400 (100: unchanged). */
    public synchronized int adjustRecordingSignalVolume(int volume) {
        if (volume < 0 || volume > 400) {
            return ERR_INVALID_ARGUMENT;
        }
        recordingSignalVolume = volume;
        return 0;
    }

    /** volume 0-100. */
    public synchronized int adjustAudioMixingVolume(int volume) {
        if (volume < 0 || volume > 100) {
            return ERR_INVALID_ARGUMENT;
        }
        audioMixingVolume = volume;
        return 0;
    }

    /**
     * Starts mixing filePath (replacing any current mixing), played cycle times (-1: forever). When the
     * local file's length can be read, onAudioMixingFinished follows once all cycles have played.
     */
    public synchronized int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        if (filePath == null || filePath.isEmpty() || cycle == 0 || cycle < -1) {
            return ERR_INVALID_ARGUMENT;
        }
        mainHandler.removeCallbacks(mixingEnd);
        mixingFile = filePath;
        mixingLoopback = loopback;
        mixingReplace = replace;
        mixingCycle = cycle;
        mixingDurationMs = readDurationMs(filePath);
        mixingPlayedMs = 0;
        mixingResumedAt = SystemClock.elapsedRealtime();
        mixingState = MIXING_PLAYING;
        scheduleMixingEnd();
        return 0;
    }

    /** Stops the current mixing, if any; onAudioMixingFinished follows on the main Looper. */
    public synchronized int stopAudioMixing() {
        if (mixingState == MIXING_STOPPED) {
            return 0;
        }
        mixingPlayedMs = playedMs();
        mixingState = MIXING_STOPPED;
        mainHandler.removeCallbacks(mixingEnd);
        mainHandler.post(() -> {
            IRtcEngineEventHandler h = currentHandler();
            if (h != null) {
                h.onAudioMixingFinished();
            }
        });
        return 0;
    }

    public synchronized int pauseAudioMixing() {
        if (mixingState == MIXING_PLAYING) {
            mixingPlayedMs = playedMs();
            mixingState = MIXING_PAUSED;
            mainHandler.removeCallbacks(mixingEnd);
        }
        return 0;
    }

    public synchronized int resumeAudioMixing() {
        if (mixingState == MIXING_PAUSED) {
            mixingResumedAt = SystemClock.elapsedRealtime();
            mixingState = MIXING_PLAYING;
            scheduleMixingEnd();
        }
        return 0;
    }

    /** Length of the mixing file in ms; 0 when it can't be read (a URL, or no file). */
    public synchronized int getAudioMixingDuration() {
        return mixingDurationMs;
    }

    /** Position in the current cycle of the mixing file, in ms. */
    public synchronized int getAudioMixingCurrentPosition() {
        long played = playedMs();
        return (int) (mixingDurationMs > 0 ? played % mixingDurationMs : played);
    }

    synchronized String mixingFile() {
        return mixingFile;
    }

    synchronized int mixingState() {
        return mixingState;
    }

    synchronized int audioMixingVolume() {
        return audioMixingVolume;
    }

    synchronized int recordingSignalVolume() {
        return recordingSignalVolume;
    }

    private synchronized IRtcEngineEventHandler currentHandler() {
        return handler;
    }

    private long playedMs() {
        if (mixingState == MIXING_PLAYING) {
            return mixingPlayedMs + SystemClock.elapsedRealtime() - mixingResumedAt;
        }
        return mixingPlayedMs;
    }

    private void scheduleMixingEnd() {
        if (mixingDurationMs > 0 && mixingCycle > 0) {
            long total = (long) mixingDurationMs * mixingCycle;
            mainHandler.postDelayed(mixingEnd, Math.max(0, total - playedMs()));
        }
    }

    private void onMixingEnd() {
        IRtcEngineEventHandler h;
        synchronized (this) {
            if (mixingState != MIXING_PLAYING) {
                return;
            }
            mixingPlayedMs = playedMs();
            mixingState = MIXING_STOPPED;
            h = handler;
        }
        if (h != null) {
            h.onAudioMixingFinished();
        }
    }

    private void scheduleVolumeTicks() {
        mainHandler.removeCallbacks(volumeTick);
        if (channel != null && volumeIndicationInterval >= MIN_VOLUME_INTERVAL_MS) {
            mainHandler.postDelayed(volumeTick, volumeIndicationInterval);
        }
    }

    private void onVolumeTick() {
        IRtcEngineEventHandler h;
        boolean speaking;
        int volume;
        synchronized (this) {
            if (channel == null || volumeIndicationInterval < MIN_VOLUME_INTERVAL_MS) {
                return;
            }
            mainHandler.postDelayed(volumeTick, volumeIndicationInterval);
            speaking = audioEnabled && !localAudioMuted
                    && clientRole == IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER;
            volume = Math.min(255, LOCAL_INPUT_VOLUME * recordingSignalVolume / 100);
            h = handler;
        }
        java.util.List<IRtcEngineEventHandler.AudioVolumeInfo> speakers = new java.util.ArrayList<>();
        synchronized (this) {
            if (speaking) {
                speakers.add(new IRtcEngineEventHandler.AudioVolumeInfo(0, volume));
            }
            // what this device hears: remote speakers not muted here
            if (!allRemoteAudioMuted) {
                for (java.util.Map.Entry<Integer, Integer> e : remoteSpeakers.entrySet()) {
                    if (!mutedRemoteUids.contains(e.getKey())) {
                        speakers.add(new IRtcEngineEventHandler.AudioVolumeInfo(e.getKey(), e.getValue()));
                        // totalVolume becomes the loudest listed speaker, not a level measured
                        // from the mixed audio as the SDK reports it.
                        volume = Math.max(volume, e.getValue());
                    }
                }
            }
        }
        if (!speakers.isEmpty() && h != null) {
            h.onAudioVolumeIndication(speakers.toArray(new IRtcEngineEventHandler.AudioVolumeInfo[0]), volume);
        }
    }

    /** The length of a local audio file in ms, or 0. */
    private static int readDurationMs(String filePath) {
        if (!new File(filePath).isFile()) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration.trim());
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to release
            }
        }
    }
}
