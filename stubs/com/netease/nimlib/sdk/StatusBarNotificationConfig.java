// Stand-in for the NetEase NIM SDK (not served): how new messages are announced in the status bar
// (sound, vibration), given at NIMClient.init (SDKOptions) and later through
// NIMClient.updateStatusBarNotificationConfig. The in-process IM shows no status bar notifications; it keeps the config.
package com.netease.nimlib.sdk;

public class StatusBarNotificationConfig {
    /** play a sound */
    public boolean ring = true;
    /** vibrate */
    public boolean vibrate = true;
}
