// Stand-in for the Agora RTC SDK (io.agora.rtc), not served here: a voice engine with native libraries.
// Only the constants the app reads.
package io.agora.rtc;

/**
 * Holds two plain int values the app compares with.
 */
public class Constants {
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;

    /** Network quality ratings; higher is worse. */
    public static final int QUALITY_POOR = 3;
}
