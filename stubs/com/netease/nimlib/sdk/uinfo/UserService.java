// Stand-in for the NetEase NIM SDK (not served): IM user profiles.
// The directory is filled by the app's backend (NimTestHooks.putUserInfo) and by fetches; an
// account nobody described gets a bare profile holding only its account.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.InProcessIm;
import com.netease.nimlib.NimCall;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.List;
import java.util.concurrent.Callable;

public class UserService {
    /** The locally known profile, or null. */
    public NimUserInfo getUserInfo(String account) {
        return InProcessIm.get().getUser(account);
    }

    /** The locally known profiles among accounts (possibly fewer than asked for). */
    public List<NimUserInfo> getUserInfoList(List<String> accounts) {
        return InProcessIm.get().getUsers(accounts);
    }

    /** One profile per account, then also known locally. */
    public InvocationFuture<List<NimUserInfo>> fetchUserInfo(final List<String> accounts) {
        return NimCall.run(new Callable<List<NimUserInfo>>() {
            @Override
            public List<NimUserInfo> call() {
                return InProcessIm.get().fetchUsers(accounts);
            }
        });
    }
}
