// Stand-in for the NetEase NIM SDK (not served): observers of system messages and of their unread count.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.Events;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.SystemMessage;

public class SystemMessageObserver {
    public void observeReceiveSystemMsg(Observer<SystemMessage> observer, boolean register) {
        Events.register(Events.SYSTEM_MESSAGE, observer, register);
    }

    public void observeUnreadCountChange(Observer<Integer> observer, boolean register) {
        Events.register(Events.SYSTEM_UNREAD, observer, register);
    }
}
