// Stand-in for the NetEase NIM SDK (not served): the client entry point.
// init() prepares the in-process IM (and logs in when given a LoginInfo); getService() hands out
// the services; syncRequest() returns a request's result on the calling thread.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.InProcessIm;
import com.netease.nimlib.NimCall;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.util.api.RequestResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NIMClient {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private NIMClient() {
    }

    public static void init(Context context, LoginInfo loginInfo, SDKOptions options) {
        InProcessIm.get().init(context, loginInfo);
    }

    /** The service of that class (AuthService, AuthServiceObserver, ChatRoomService, MsgService, ...). */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        Object s = SERVICES.get(clazz);
        if (s == null) {
            try {
                SERVICES.putIfAbsent(clazz, clazz.newInstance());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalArgumentException("not a service: " + clazz, e);
            }
            s = SERVICES.get(clazz);
        }
        return (T) s;
    }

    /** The result of the request, on the calling thread (the in-process IM has already answered it). */
    public static <T> RequestResult<T> syncRequest(InvocationFuture<T> future) {
        return ((NimCall<T>) future).toResult();
    }

    public static StatusCode getStatus() {
        return InProcessIm.get().getStatus();
    }

    /** Whether messages would be shown in the status bar; the in-process IM only keeps the flag. */
    public static void toggleNotification(boolean on) {
        InProcessIm.get().setNotificationEnabled(on);
    }
}
