// Stand-in for the NetEase NIM UIKit (not served): the UIKit's view of IM user profiles (over UserService).
package com.netease.nim.uikit.impl.cache;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.Collections;
import java.util.List;

public final class NimUserInfoCache {
    private static final NimUserInfoCache INSTANCE = new NimUserInfoCache();

    public static NimUserInfoCache getInstance() {
        return INSTANCE;
    }

    private NimUserInfoCache() {
    }

    /** The locally known profile, or null. */
    public NimUserInfo getUserInfo(String account) {
        // Every lookup goes straight to UserService here, while the UIKit's NimUserInfoCache
        // answers from its own account map, which it fills and keeps in step with profile changes.
        return NIMClient.getService(UserService.class).getUserInfo(account);
    }

    /** Fetches the profile; callback gets it on the main thread. */
    public void getUserInfoFromRemote(String account, final RequestCallback<NimUserInfo> callback) {
        NIMClient.getService(UserService.class).fetchUserInfo(Collections.singletonList(account))
                .setCallback(new RequestCallbackWrapper<List<NimUserInfo>>() {
                    @Override
                    public void onResult(int code, List<NimUserInfo> result, Throwable exception) {
                        if (callback == null) {
                            return;
                        }
                        if (exception != null) {
                            callback.onException(exception);
                        } else if (code != 200) {
                            callback.onFailed(code);
                        } else {
                            callback.onSuccess(result == null || result.isEmpty() ? null : result.get(0));
                        }
                    }
                });
    }
}
