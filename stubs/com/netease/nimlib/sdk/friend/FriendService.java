// Stand-in for the NetEase NIM SDK (not served): friends and blacklist of the logged-in account.
package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.InProcessIm;
import com.netease.nimlib.NimCall;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.friend.model.Friend;

import java.util.List;
import java.util.concurrent.Callable;

public class FriendService {
    /** A new list of the friends (empty when not logged in). */
    public List<Friend> getFriends() {
        return InProcessIm.get().getFriends();
    }

    /** A new, changeable list of the friends' accounts. */
    public List<String> getFriendAccounts() {
        return InProcessIm.get().getFriendAccounts();
    }

    public boolean isMyFriend(String account) {
        return InProcessIm.get().isMyFriend(account);
    }

    /** A new, changeable list of the blacklisted accounts. */
    public List<String> getBlackList() {
        return InProcessIm.get().getBlackList();
    }

    public boolean isInBlackList(String account) {
        return InProcessIm.get().isInBlackList(account);
    }

    /** Their one-to-one messages are dropped from then on; observers get a BlackListChangedNotify. */
    public InvocationFuture<Void> addToBlackList(final String account) {
        return NimCall.run(new Callable<Void>() {
            @Override
            public Void call() {
                return InProcessIm.get().setBlackListed(account, true);
            }
        });
    }

    public InvocationFuture<Void> removeFromBlackList(final String account) {
        return NimCall.run(new Callable<Void>() {
            @Override
            public Void call() {
                return InProcessIm.get().setBlackListed(account, false);
            }
        });
    }
}
