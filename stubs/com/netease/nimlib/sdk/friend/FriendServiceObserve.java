// Stand-in for the NetEase NIM SDK (not served): observers of the friend list and blacklist of the logged-in account.
package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.Events;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.friend.model.BlackListChangedNotify;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;

public class FriendServiceObserve {
    public void observeFriendChangedNotify(Observer<FriendChangedNotify> observer, boolean register) {
        Events.register(Events.FRIEND_CHANGED, observer, register);
    }

    public void observeBlackListChangedNotify(Observer<BlackListChangedNotify> observer, boolean register) {
        Events.register(Events.BLACKLIST_CHANGED, observer, register);
    }
}
