// Stand-in for the NetEase NIM SDK (not served): test hooks of the in-process IM.
// Not part of the vendor's API. Two kinds of callers:
//  - the app's backend replacement (stubs/), doing what a backend does through the IM's server
//    API: make and update chat rooms, describe users, make friends, send custom notifications,
//    broadcasts and system messages;
//  - tests, playing the other parties a job needs: a second user entering a room, taking a mic
//    seat, chatting, kicking, sending a one-to-one message, or the service kicking the login out.
// Each call changes the in-process state as the service would and notifies this client's observers
// (on the main thread). A refused operation throws IllegalStateException with the result code.
package com.netease.nimlib.sdk;

import com.netease.nimlib.InProcessIm;
import com.netease.nimlib.NimCall;
import com.netease.nimlib.sdk.util.api.RequestResult;

import java.util.Map;
import java.util.concurrent.Callable;

public final class NimTestHooks {
    private NimTestHooks() {
    }

    private static InProcessIm im() {
        return InProcessIm.get();
    }

    private static <T> T check(Callable<T> op) {
        RequestResult<T> r = NimCall.run(op).toResult();
        if (r.exception != null) {
            throw new IllegalStateException(r.exception);
        }
        if (r.code != 200) {
            throw new IllegalStateException("refused by the in-process IM: code " + r.code);
        }
        return r.data;
    }

    /** Forgets the service's data: login, profiles, friends, sessions, rooms (observers and the parser stay). */
    public static void reset() {
        im().reset();
    }

    // ------------------------------------------------------------ the app's backend

    /** Makes chat room roomId (or reopens/updates it) owned by creator; extension is its ChatRoomInfo extension. */
    public static void createChatRoom(String roomId, String creator, String name, Map<String, Object> extension) {
        im().createRoom(roomId, creator, name, extension);
    }

    /**
     * Replaces the room's extension (unless null) and tells the members with a ChatRoomInfoUpdated
     * notification carrying notifyExtension.
     */
    public static void updateChatRoomInfo(final String roomId, final Map<String, Object> extension,
                                          final Map<String, Object> notifyExtension) {
        check(new Callable<Void>() {
            @Override
            public Void call() {
                im().updateRoom(roomId, extension, notifyExtension);
                return null;
            }
        });
    }

    /** Closes the room: whoever is in it is sent out with CHAT_ROOM_INVALID. */
    public static void closeChatRoom(final String roomId) {
        check(new Callable<Void>() {
            @Override
            public Void call() {
                im().closeRoom(roomId);
                return null;
            }
        });
    }

    /** The room's extension as the backend keeps it (null: no such room or none set). */
    public static Map<String, Object> chatRoomExtension(String roomId) {
        return im().roomExtension(roomId);
    }

    /** The accounts online in the room (empty: no such room). */
    public static java.util.List<String> chatRoomOnlineMembers(String roomId) {
        return im().onlineAccounts(roomId);
    }

    /** The messages sent in the room, oldest first. */
    public static java.util.List<com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage> chatRoomHistory(String roomId) {
        return im().history(roomId);
    }

    /** Mutes account in the room (its messages are refused), or unmutes it. */
    public static void muteChatRoomMember(final String roomId, final String account, final boolean muted) {
        check(new Callable<Void>() {
            @Override
            public Void call() {
                im().setMuted(roomId, account, muted);
                return null;
            }
        });
    }

    /** The room's queue (mic seats: position to member JSON) as the backend sees it. */
    public static Map<String, String> chatRoomQueue(String roomId) {
        return im().queueOf(roomId);
    }

    /** The role account has in the room (null: the room does not know account). */
    public static com.netease.nimlib.sdk.chatroom.constant.MemberType chatRoomMemberType(String roomId, String account) {
        return im().memberType(roomId, account);
    }

    /** Whether chat room roomId exists and is open. */
    public static boolean isChatRoomOpen(String roomId) {
        return im().isRoomOpen(roomId);
    }

    /** Sets the IM profile of account (gender 0 unknown, 1 male, 2 female). */
    public static void putUserInfo(String account, String name, String avatar, int gender) {
        im().putUser(account, name, avatar, gender);
    }

    /** Makes account a friend of the logged-in account (or no longer one). */
    public static void setFriend(final String account, final boolean friend) {
        check(new Callable<Void>() {
            @Override
            public Void call() {
                im().setFriend(account, friend);
                return null;
            }
        });
    }

    /** Puts account on the logged-in account's blacklist (as done from another of its devices), or takes it off. */
    public static void setBlackListed(final String account, final boolean add) {
        check(new Callable<Void>() {
            @Override
            public Void call() {
                return im().setBlackListed(account, add);
            }
        });
    }

    public static void sendCustomNotification(final String fromAccount, final String content) {
        check(new Callable<Void>() {
            @Override
            public Void call() {
                im().customNotification(fromAccount, content);
                return null;
            }
        });
    }

    public static void broadcast(final String fromAccount, final String content) {
        check(new Callable<Void>() {
            @Override
            public Void call() {
                im().broadcast(fromAccount, content);
                return null;
            }
        });
    }

    public static void sendSystemMessage(final String fromAccount, final String content) {
        check(new Callable<Void>() {
            @Override
            public Void call() {
                im().systemMessage(fromAccount, content);
                return null;
            }
        });
    }

    /** The status bar notification settings the app gave (NIMClient.init, updateStatusBarNotificationConfig). */
    public static StatusBarNotificationConfig statusBarNotificationConfig() {
        return NIMClient.statusBarNotificationConfig();
    }

    /** Sets the login status and tells the observers (e.g. KICKOUT: logged in on another device). */
    public static void setLoginStatus(StatusCode status) {
        im().setStatus(status);
    }

    // ------------------------------------------------------------ other users

    public static void enterChatRoom(final String roomId, final String account, final String nick, final String avatar,
                                     final Map<String, Object> extension) {
        check(new Callable<Object>() {
            @Override
            public Object call() {
                return im().enter(roomId, account, nick, avatar, extension);
            }
        });
    }

    public static void exitChatRoom(String roomId, String account) {
        im().exit(roomId, account);
    }

    /** account, who is in the room, sends a text message (attachJson null) or a custom one (its JSON, parsed on receipt). */
    public static void sendChatRoomMessage(final String roomId, final String account, final String text,
                                           final String attachJson) {
        check(new Callable<Object>() {
            @Override
            public Object call() {
                return im().receiveRoomMessage(roomId, account, text, attachJson);
            }
        });
    }

    /** account, who is in the room, adds or replaces queue element key (transient: it goes when account leaves). */
    public static void updateQueue(final String roomId, final String account, final String key, final String value,
                                   final boolean isTransient) {
        check(new Callable<Void>() {
            @Override
            public Void call() {
                return im().offerQueue(roomId, account, key, value, isTransient);
            }
        });
    }

    public static void pollQueue(final String roomId, final String account, final String key) {
        check(new Callable<Object>() {
            @Override
            public Object call() {
                return im().pollQueue(roomId, account, key);
            }
        });
    }

    /** operator (the owner) makes target a manager or a normal member. */
    public static void markChatRoomManager(final String roomId, final String operator, final String target,
                                           final boolean add) {
        check(new Callable<Object>() {
            @Override
            public Object call() {
                return im().markManager(roomId, operator, target, add);
            }
        });
    }

    /** operator (owner or manager) puts target on the room's blacklist, or takes it off. */
    public static void markChatRoomBlackList(final String roomId, final String operator, final String target,
                                             final boolean add) {
        check(new Callable<Object>() {
            @Override
            public Object call() {
                return im().markBlackList(roomId, operator, target, add);
            }
        });
    }

    /** operator (owner or manager) sends target out of the room. */
    public static void kickMember(final String roomId, final String operator, final String target,
                                  final Map<String, Object> notifyExtension) {
        check(new Callable<Void>() {
            @Override
            public Void call() {
                return im().kick(roomId, operator, target, notifyExtension);
            }
        });
    }

    /** fromAccount sends the logged-in account a text message (attachJson null) or a custom one. */
    public static void sendP2PMessage(final String fromAccount, final String text, final String attachJson) {
        check(new Callable<Object>() {
            @Override
            public Object call() {
                return im().receiveMessage(fromAccount, text, attachJson);
            }
        });
    }
}
