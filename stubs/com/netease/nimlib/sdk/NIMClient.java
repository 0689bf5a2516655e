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
    private static volatile StatusBarNotificationConfig notificationConfig = new StatusBarNotificationConfig();

    private NIMClient() {
    }

    /**
     * The context is ignored in this stub, and of the options only the status bar notification
     * config is kept; the real SDK needs the context to start.
     */
    public static void init(Context context, LoginInfo loginInfo, SDKOptions options) {
        InProcessIm.get().init(loginInfo);
        if (options != null && options.statusBarNotificationConfig != null) {
            notificationConfig = options.statusBarNotificationConfig;
        }
    }

    /** Replaces the status bar notification settings (sound, vibration) given at init. */
    public static void updateStatusBarNotificationConfig(StatusBarNotificationConfig config) {
        if (config != null) {
            notificationConfig = config;
        }
    }

    static StatusBarNotificationConfig statusBarNotificationConfig() {
        return notificationConfig;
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

    /** Whether new messages are shown in the status bar: the in-process IM shows none, so nothing changes. */
    public static void toggleNotification(boolean on) {
    }
}
