// Stand-in for the NetEase NIM SDK (not served): observers of the IM account's online status.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.Events;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusCode;

public class AuthServiceObserver {
    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        Events.register(Events.LOGIN_STATUS, observer, register);
    }
}
