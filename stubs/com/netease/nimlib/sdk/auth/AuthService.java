// Stand-in for the NetEase NIM SDK (not served): login/logout of the IM account.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.InProcessIm;
import com.netease.nimlib.NimCall;
import com.netease.nimlib.sdk.AbortableFuture;

import java.util.concurrent.Callable;

public class AuthService {
    /**
     * Logs in with the token the app's backend issued: any non-empty account and token answer 200
     * (empty ones 302); the online status goes LOGINING, LOGINED.
     */
    public AbortableFuture<LoginInfo> login(final LoginInfo info) {
        return NimCall.run(new Callable<LoginInfo>() {
            @Override
            public LoginInfo call() {
                return InProcessIm.get().login(info);
            }
        });
    }

    /** Logs out and leaves the chat rooms; no status change is reported. */
    public void logout() {
        InProcessIm.get().logout();
    }
}
