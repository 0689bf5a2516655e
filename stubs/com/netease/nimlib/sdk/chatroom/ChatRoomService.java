// Stand-in for the NetEase NIM SDK (not served): chat rooms as the logged-in account uses them.
// Rooms are made by the app's backend (NimTestHooks.createChatRoom); entering an unknown room
// answers 404. Every change is told to the members in the room as a notification message
// (member in/exit/kicked, manager add/remove, blacklist add, queue change); this client gets those
// of the rooms it is in, including the ones about itself. Its own text/custom messages are not
// handed back to it.
package com.netease.nimlib.sdk.chatroom;

import com.netease.nimlib.InProcessIm;
import com.netease.nimlib.NimCall;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.chatroom.constant.MemberQueryType;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.chatroom.model.MemberOption;
import com.netease.nimlib.sdk.util.Entry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ChatRoomService {
    private static InProcessIm im() {
        return InProcessIm.get();
    }

    /** Enters as the logged-in account (1000 when not logged in, 404 unknown room, 13002 closed, 13003 blacklisted). */
    public AbortableFuture<EnterChatRoomResultData> enterChatRoomEx(final EnterChatRoomData data, int retryCount) {
        // This stub ignores retryCount and tries the enter only once; the real SDK retries a
        // failed enter up to that many times.
        return NimCall.run(new Callable<EnterChatRoomResultData>() {
            @Override
            public EnterChatRoomResultData call() {
                return im().enterAsMe(data.getRoomId(), data.getNick(), data.getAvatar(), data.getExtension());
            }
        });
    }

    /** Leaves the room; the others get a ChatRoomMemberExit and this account's transient queue elements go. */
    public void exitChatRoom(String roomId) {
        im().exit(roomId, im().me());
    }

    /** The code of the last failed enter into roomId, 0 when none. */
    public int getEnterErrorCode(String roomId) {
        return im().enterErrorCode(roomId);
    }

    public InvocationFuture<ChatRoomInfo> fetchRoomInfo(final String roomId) {
        return NimCall.run(new Callable<ChatRoomInfo>() {
            @Override
            public ChatRoomInfo call() {
                return im().fetchInfo(roomId);
            }
        });
    }

    /** Members of one kind (see MemberQueryType); time: for GUEST, only those who entered before it (0: now). */
    public InvocationFuture<List<ChatRoomMember>> fetchRoomMembers(final String roomId, final MemberQueryType type,
                                                                   final long time, final int limit) {
        return NimCall.run(new Callable<List<ChatRoomMember>>() {
            @Override
            public List<ChatRoomMember> call() {
                return im().fetchMembers(roomId, type, time, limit);
            }
        });
    }

    /** The members among accounts the room knows (online or not). */
    public InvocationFuture<List<ChatRoomMember>> fetchRoomMembersByIds(final String roomId, final List<String> accounts) {
        return NimCall.run(new Callable<List<ChatRoomMember>>() {
            @Override
            public List<ChatRoomMember> call() {
                return im().fetchMembersByIds(roomId, accounts);
            }
        });
    }

    /** The queue's elements in order. */
    public InvocationFuture<List<Entry<String, String>>> fetchQueue(final String roomId) {
        return NimCall.run(new Callable<List<Entry<String, String>>>() {
            @Override
            public List<Entry<String, String>> call() {
                return im().fetchQueue(roomId);
            }
        });
    }

    /** Takes out element key (the first when null; 404 when absent); a POLL notification follows. */
    public InvocationFuture<Entry<String, String>> pollQueue(final String roomId, final String key) {
        return NimCall.run(new Callable<Entry<String, String>>() {
            @Override
            public Entry<String, String> call() {
                return im().pollQueue(roomId, im().me(), key);
            }
        });
    }

    /** Adds or replaces element key; isTransient: it goes when this account leaves. An OFFER notification follows. */
    public InvocationFuture<Void> updateQueueEx(final String roomId, final String key, final String value,
                                                final boolean isTransient) {
        return NimCall.run(new Callable<Void>() {
            @Override
            public Void call() {
                return im().offerQueue(roomId, im().me(), key, value, isTransient);
            }
        });
    }

    /** Owner only: makes the member a manager (ADMIN) or a normal member again. */
    public InvocationFuture<ChatRoomMember> markChatRoomManager(final boolean isAdd, final MemberOption option) {
        return NimCall.run(new Callable<ChatRoomMember>() {
            @Override
            public ChatRoomMember call() {
                return im().markManager(option.getRoomId(), im().me(), option.getAccount(), isAdd);
            }
        });
    }

    /** Owner or manager: puts the member on the room's blacklist (it is sent out, BE_BLACKLISTED) or takes it off. */
    public InvocationFuture<ChatRoomMember> markChatRoomBlackList(final boolean isAdd, final MemberOption option) {
        return NimCall.run(new Callable<ChatRoomMember>() {
            @Override
            public ChatRoomMember call() {
                return im().markBlackList(option.getRoomId(), im().me(), option.getAccount(), isAdd);
            }
        });
    }

    /** Owner or manager: sends the member out (KICK_OUT_BY_MANAGER, with notifyExtension). */
    public InvocationFuture<Void> kickMember(final String roomId, final String account,
                                             final Map<String, Object> notifyExtension) {
        return NimCall.run(new Callable<Void>() {
            @Override
            public Void call() {
                return im().kick(roomId, im().me(), account, notifyExtension);
            }
        });
    }

    /** Sends to everyone else in the room (13001 when not in it). */
    public InvocationFuture<Void> sendMessage(final ChatRoomMessage message, boolean resend) {
        // This stub ignores resend and handles every message the same way; in the real SDK the
        // flag marks a second try of a message that failed to send.
        return NimCall.run(new Callable<Void>() {
            @Override
            public Void call() {
                return im().sendRoomMessage(message);
            }
        });
    }
}
