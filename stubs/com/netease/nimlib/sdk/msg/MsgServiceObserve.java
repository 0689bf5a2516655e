// Stand-in for the NetEase NIM SDK (not served): observers of incoming one-to-one messages, recent contacts, broadcasts
// and custom notifications.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.Events;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.BroadcastMessage;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;

public class MsgServiceObserve {
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        Events.register(Events.P2P_MESSAGES, observer, register);
    }

    /** Gets the recent contacts that changed (new message sent or received, unread count cleared). */
    public void observeRecentContact(Observer<List<RecentContact>> observer, boolean register) {
        Events.register(Events.RECENT_CONTACTS, observer, register);
    }

    public void observeBroadcastMessage(Observer<BroadcastMessage> observer, boolean register) {
        Events.register(Events.BROADCAST, observer, register);
    }

    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        Events.register(Events.CUSTOM_NOTIFICATION, observer, register);
    }
}
