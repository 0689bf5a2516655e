// Stand-in for the NetEase NIM SDK (not served): the observer registry of the in-process IM.
// observeXxx(observer, true/false) adds/removes an observer under one event key; emit() posts the
// event to the main Looper and calls every observer registered there at that moment, as the
// service's own callbacks arrive on the main thread.
package com.netease.nimlib;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.Observer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Events {
    public static final String LOGIN_STATUS = "auth.status";
    public static final String P2P_MESSAGES = "msg.receive";
    public static final String RECENT_CONTACTS = "msg.recent";
    public static final String BROADCAST = "msg.broadcast";
    public static final String CUSTOM_NOTIFICATION = "msg.custom";
    public static final String SYSTEM_MESSAGE = "system.receive";
    public static final String SYSTEM_UNREAD = "system.unread";
    public static final String FRIEND_CHANGED = "friend.changed";
    public static final String BLACKLIST_CHANGED = "friend.blacklist";
    public static final String ROOM_MESSAGES = "chatroom.receive";
    public static final String ROOM_KICK_OUT = "chatroom.kick";
    public static final String ROOM_STATUS = "chatroom.status";

    private static final Map<String, List<Observer<?>>> OBSERVERS = new ConcurrentHashMap<>();

    private Events() {
    }

    /** Runs r on the main thread, after what is already queued there. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void register(String key, Observer<?> observer, boolean register) {
        if (observer == null) {
            return;
        }
        List<Observer<?>> list = list(key);
        if (register) {
            if (!list.contains(observer)) {
                list.add(observer);
            }
        } else {
            list.remove(observer);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> void emit(final String key, final T event) {
        post(new Runnable() {
            @Override
            public void run() {
                for (Observer<?> o : list(key)) {
                    ((Observer<T>) o).onEvent(event);
                }
            }
        });
    }

    static void clear() {
        OBSERVERS.clear();
    }

    private static List<Observer<?>> list(String key) {
        List<Observer<?>> list = OBSERVERS.get(key);
        if (list == null) {
            OBSERVERS.putIfAbsent(key, new CopyOnWriteArrayList<Observer<?>>());
            list = OBSERVERS.get(key);
        }
        return list;
    }
}
