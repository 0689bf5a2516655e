// Stand-in for the NetEase NIM SDK (not served): the options passed to NIMClient.init.
package com.netease.nimlib.sdk;

public class SDKOptions {
    /** Directory for the SDK's files (logs, attachments). The in-process IM keeps nothing on disk. */
    public String sdkStorageRootPath;
    /** Status bar notification settings (sound, vibration); null: the SDK's defaults. */
    public StatusBarNotificationConfig statusBarNotificationConfig;
}
