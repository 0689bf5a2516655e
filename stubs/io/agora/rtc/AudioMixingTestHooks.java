// Stand-in for the Agora RTC SDK (not served): test hooks of the voice engine stand-in's audio
// mixing (background music). Not part of the vendor's API: tests read what a listener in the
// channel would hear of the music (the file, playing or paused, the volumes).
package io.agora.rtc;

/**
 * Reads the live engine's mixing state; mixingVolume and recordingVolume throw
 * NullPointerException when no engine exists, unlike the other three.
 */
public final class AudioMixingTestHooks {
    private AudioMixingTestHooks() {
    }

    /** The file of the last startAudioMixing (kept after it stops); null before any or with no engine. */
    public static String file() {
        RtcEngine e = RtcEngine.current();
        return e == null ? null : e.mixingFile();
    }

    public static boolean isPlaying() {
        RtcEngine e = RtcEngine.current();
        return e != null && e.mixingState() == 1;
    }

    public static boolean isPaused() {
        RtcEngine e = RtcEngine.current();
        return e != null && e.mixingState() == 2;
    }

    /** The music's volume in the mix (0-100). */
    public static int mixingVolume() {
        return RtcEngine.current().audioMixingVolume();
    }

    /** The microphone's volume (0-400, 100 unchanged). */
    public static int recordingVolume() {
        return RtcEngine.current().recordingSignalVolume();
    }
}
