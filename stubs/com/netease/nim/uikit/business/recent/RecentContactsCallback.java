// Stand-in for the NetEase NIM UIKit (not served): what the recent contacts list asks of the app.
package com.netease.nim.uikit.business.recent;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.model.RecentContact;

/**
 * Unlike the UIKit's interface, there are no onRecentContactsLoaded, onUnreadCountChange or
 * getDigestOfTipMsg callbacks.
 */
public interface RecentContactsCallback {
    /** A row was tapped. */
    void onItemClick(RecentContact recent);

    /** The one-line text shown for a session whose last message is a custom one. */
    String getDigestOfAttachment(RecentContact recent, MsgAttachment attachment);
}
