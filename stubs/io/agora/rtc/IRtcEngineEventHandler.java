// Stand-in for the Agora RTC SDK (io.agora.rtc), not served here: a voice engine with native libraries.
// The engine's event handler: every callback is a no-op for subclasses to override.
package io.agora.rtc;

/**
 * RtcStats and AudioVolumeInfo carry only the fields the app reads; the SDK's RtcStats also holds
 * byte counts, bitrates and user counts.
 */
public abstract class IRtcEngineEventHandler {

    public static class ClientRole {
        public static final int CLIENT_ROLE_BROADCASTER = 1;
        public static final int CLIENT_ROLE_AUDIENCE = 2;
    }

    /** Statistics of one stay in a channel, given on leaving it. */
    public static class RtcStats {
        /** Seconds spent in the channel. */
        public int totalDuration;

        @Override
        public String toString() {
            return "RtcStats{totalDuration=" + totalDuration + "}";
        }
    }

    /** One speaker's volume (0-255); uid 0 is the local user. */
    public static class AudioVolumeInfo {
        public int uid;
        public int volume;

        public AudioVolumeInfo() {
        }

        public AudioVolumeInfo(int uid, int volume) {
            this.uid = uid;
            this.volume = volume;
        }
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onActiveSpeaker(int uid) {
    }

    public void onLastmileQuality(int quality) {
    }

    public void onConnectionInterrupted() {
    }

    public void onConnectionLost() {
    }

    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }

    public void onAudioMixingFinished() {
    }
}
