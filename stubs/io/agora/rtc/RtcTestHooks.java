// Stand-in for the Agora RTC SDK (not served): test hooks of the voice engine stand-in. Not part of
// the vendor's API. Tests read the engine's state (app id, channel, role, mute flags) and play the
// other users in the channel: a remote user speaking is reported in the volume callbacks.
package io.agora.rtc;

/**
 * Lets tests read engine state and stage remote speakers; every read but isCreated and channel
 * throws IllegalStateException before create, and setRemoteSpeaking locks the engine like volume
 * ticks do.
 */
public final class RtcTestHooks {
    private RtcTestHooks() {
    }

    private static RtcEngine engine() {
        RtcEngine e = RtcEngine.current();
        if (e == null) {
            throw new IllegalStateException("no RtcEngine created");
        }
        return e;
    }

    public static boolean isCreated() {
        return RtcEngine.current() != null;
    }

    /** The app id the engine was created with. */
    public static String appId() {
        return engine().appId();
    }

    /** The channel joined, null when none. */
    public static String channel() {
        RtcEngine e = RtcEngine.current();
        return e == null ? null : e.channel();
    }

    public static int uid() {
        return engine().uid();
    }

    /** IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER or CLIENT_ROLE_AUDIENCE. */
    public static int clientRole() {
        return engine().clientRole();
    }

    public static boolean isLocalAudioMuted() {
        return engine().localAudioMuted();
    }

    public static boolean isAllRemoteAudioMuted() {
        return engine().allRemoteAudioMuted();
    }

    /** Remote user uid speaks at volume (0-255) in the channel; 0 stops. */
    public static void setRemoteSpeaking(int uid, int volume) {
        RtcEngine e = engine();
        synchronized (e) {
            if (volume > 0) {
                e.remoteSpeakers.put(uid, volume);
            } else {
                e.remoteSpeakers.remove(uid);
            }
        }
    }
}
