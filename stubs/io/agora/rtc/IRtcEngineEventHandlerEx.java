// Stand-in for the Agora RTC SDK (io.agora.rtc), not served here: a voice engine with native libraries.
// The extended event handler the app subclasses; it adds nothing the app uses.
package io.agora.rtc;

/**
 * Subclasses get only the parent's empty callbacks.
 */
public abstract class IRtcEngineEventHandlerEx extends IRtcEngineEventHandler {
}
