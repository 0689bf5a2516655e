// Stand-in for the NetEase NIM SDK (not served): the in-process IM behind all services.
// One object holds the whole state in memory (login, user profiles, per-account friends,
// blacklist, one-to-one sessions and system messages, chat rooms with members, roles and the
// queue) and does what the IM service would: it checks, changes the state, and tells the observers
// of the logged-in account (the one client in this process) through Events, on the main thread.
// Operations take the acting account, so NimTestHooks can play other parties and the app's backend.
//
// Result codes: 200 ok, 302 bad login, 403 no permission, 404 no such room/member/queue element,
// 1000 not logged in, 13001 not in the chat room, 13002 chat room closed, 13003 on the room's
// blacklist, 13004 muted.
package com.netease.nimlib;

import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.chatroom.constant.MemberQueryType;
import com.netease.nimlib.sdk.chatroom.constant.MemberType;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomInfo;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomKickOutEvent;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomKickOutEvent.ChatRoomKickOutReason;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessageExtension;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomNotificationAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomQueueChangeAttachment;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomStatusChangeData;
import com.netease.nimlib.sdk.chatroom.model.EnterChatRoomResultData;
import com.netease.nimlib.sdk.friend.model.BlackListChangedNotify;
import com.netease.nimlib.sdk.friend.model.Friend;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.ChatRoomQueueChangeType;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.BroadcastMessage;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.msg.model.SystemMessage;
import com.netease.nimlib.sdk.uinfo.constant.GenderEnum;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.netease.nimlib.sdk.util.Entry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class InProcessIm {
    public static final int OK = 200;
    public static final int BAD_LOGIN = 302;
    public static final int NO_PERMISSION = 403;
    public static final int NOT_FOUND = 404;
    public static final int NOT_LOGGED_IN = 1000;
    public static final int NOT_IN_ROOM = 13001;
    public static final int ROOM_CLOSED = 13002;
    public static final int ROOM_BLACKLISTED = 13003;
    public static final int MUTED = 13004;

    private static final InProcessIm INSTANCE = new InProcessIm();

    public static InProcessIm get() {
        return INSTANCE;
    }

    /** What one account owns: friends, blacklist, one-to-one sessions, system messages. */
    private static final class Account {
        final LinkedHashMap<String, Friend> friends = new LinkedHashMap<>();
        final LinkedHashSet<String> blacklist = new LinkedHashSet<>();
        final LinkedHashMap<String, Session> sessions = new LinkedHashMap<>();
        final List<SystemMessage> systemMessages = new ArrayList<>();
    }

    private static final class Session {
        final List<IMMessage> messages = new ArrayList<>();
        int unread;
    }

    private static final class Room {
        final String roomId;
        String name;
        String creator;
        Map<String, Object> extension;
        boolean valid = true;
        /** Everyone the room knows: the creator, members who entered, members given a role. */
        final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
        final LinkedHashMap<String, String> queue = new LinkedHashMap<>();
        /** Queue keys that go when the member who offered them leaves. */
        final Map<String, String> transientOwner = new HashMap<>();
        /** Every message sent in the room (by this client or the others), oldest first. */
        final List<ChatRoomMessage> history = new ArrayList<>();

        Room(String roomId) {
            this.roomId = roomId;
        }
    }

    private static final class Member {
        final String account;
        String nick;
        String avatar;
        MemberType type;
        Map<String, Object> extension;
        boolean online;
        boolean blacklisted;
        boolean muted;
        long enterTime;

        Member(String account, MemberType type) {
            this.account = account;
            this.type = type;
        }

        boolean fixed() {
            return type != MemberType.GUEST || blacklisted || muted;
        }

        ChatRoomMember copy(String roomId) {
            ChatRoomMember m = new ChatRoomMember();
            m.setRoomId(roomId);
            m.setAccount(account);
            m.setNick(nick);
            m.setAvatar(avatar);
            m.setMemberType(type);
            m.setExtension(extension == null ? null : new HashMap<>(extension));
            m.setInBlackList(blacklisted);
            m.setMuted(muted);
            m.setEnterTime(enterTime);
            return m;
        }
    }

    private final AtomicLong ids = new AtomicLong(1);
    private LoginInfo login;
    private StatusCode status = StatusCode.UNLOGIN;
    private MsgAttachmentParser parser;
    private final Map<String, NimUserInfo> users = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, Integer> enterErrorCodes = new HashMap<>();

    private InProcessIm() {
    }

    // ---------------------------------------------------------------- client, login

    /** Client start: logs in at once when given usable credentials. */
    public synchronized void init(LoginInfo loginInfo) {
        if (loginInfo != null && valid(loginInfo)) {
            doLogin(loginInfo);
        }
    }

    public synchronized StatusCode getStatus() {
        return status;
    }

    /** Any non-empty account and token are accepted: the token comes from the app's own backend. */
    public synchronized LoginInfo login(LoginInfo info) {
        if (info == null || !valid(info)) {
            throw new NimCall.Failure(BAD_LOGIN, "account or token empty");
        }
        doLogin(info);
        return info;
    }

    private static boolean valid(LoginInfo info) {
        return info.getAccount() != null && !info.getAccount().isEmpty()
                && info.getToken() != null && !info.getToken().isEmpty();
    }

    private void doLogin(LoginInfo info) {
        if (login != null && !login.getAccount().equals(info.getAccount())) {
            leaveAllRooms(login.getAccount());
        }
        login = info;
        // Both statuses are emitted at once, with no server round trip; the NIM SDK reports login
        // progress asynchronously as its connection advances and can pass through other states on
        // the way.
        setStatus(StatusCode.LOGINING);
        setStatus(StatusCode.LOGINED);
    }

    /** Manual logout: the account leaves its chat rooms; no status is reported (the caller knows). */
    public synchronized void logout() {
        if (login != null) {
            leaveAllRooms(login.getAccount());
        }
        login = null;
        status = StatusCode.UNLOGIN;
    }

    public synchronized void setStatus(StatusCode code) {
        status = code;
        Events.emit(Events.LOGIN_STATUS, code);
    }

    /** The logged-in account, or null. */
    public synchronized String me() {
        return login == null ? null : login.getAccount();
    }

    private String requireLogin() {
        if (login == null || status != StatusCode.LOGINED) {
            throw new NimCall.Failure(NOT_LOGGED_IN, "not logged in");
        }
        return login.getAccount();
    }

    private Account account() {
        String me = me();
        if (me == null) {
            return null;
        }
        Account a = accounts.get(me);
        if (a == null) {
            a = new Account();
            accounts.put(me, a);
        }
        return a;
    }

    /**
     * Forgets the service's data (login, profiles, accounts, rooms). Registered observers and the
     * attachment parser stay: they belong to the app's long-lived objects.
     */
    public synchronized void reset() {
        login = null;
        status = StatusCode.UNLOGIN;
        users.clear();
        accounts.clear();
        rooms.clear();
        enterErrorCodes.clear();
    }

    // ---------------------------------------------------------------- user profiles

    public synchronized void putUser(String account, String name, String avatar, int gender) {
        users.put(account, new NimUserInfo(account, name, avatar, GenderEnum.typeOfValue(gender)));
    }

    /** The locally known profile, or null. */
    public synchronized NimUserInfo getUser(String account) {
        return account == null ? null : users.get(account);
    }

    /** The locally known profiles among accounts. */
    public synchronized List<NimUserInfo> getUsers(List<String> accounts) {
        List<NimUserInfo> out = new ArrayList<>();
        if (accounts != null) {
            for (String a : accounts) {
                NimUserInfo u = users.get(a);
                if (u != null) {
                    out.add(u);
                }
            }
        }
        return out;
    }

    /** One profile per account; an account without one gets a bare profile, which is then kept. */
    public synchronized List<NimUserInfo> fetchUsers(List<String> accounts) {
        List<NimUserInfo> out = new ArrayList<>();
        if (accounts != null) {
            for (String a : accounts) {
                NimUserInfo u = users.get(a);
                if (u == null) {
                    u = new NimUserInfo(a, null, null, GenderEnum.UNKNOWN);
                    users.put(a, u);
                }
                out.add(u);
            }
        }
        return out;
    }

    private String nameOf(String account) {
        NimUserInfo u = users.get(account);
        return u == null ? null : u.getName();
    }

    private String avatarOf(String account) {
        NimUserInfo u = users.get(account);
        return u == null ? null : u.getAvatar();
    }

    // ---------------------------------------------------------------- friends, blacklist

    public synchronized List<Friend> getFriends() {
        Account a = account();
        return a == null ? new ArrayList<Friend>() : new ArrayList<>(a.friends.values());
    }

    public synchronized List<String> getFriendAccounts() {
        Account a = account();
        return a == null ? new ArrayList<String>() : new ArrayList<>(a.friends.keySet());
    }

    public synchronized boolean isMyFriend(String account) {
        Account a = account();
        return a != null && a.friends.containsKey(account);
    }

    public synchronized List<String> getBlackList() {
        Account a = account();
        return a == null ? new ArrayList<String>() : new ArrayList<>(a.blacklist);
    }

    public synchronized boolean isInBlackList(String account) {
        Account a = account();
        return a != null && a.blacklist.contains(account);
    }

    public synchronized Void setBlackListed(String account, boolean add) {
        requireLogin();
        Account a = account();
        boolean changed = add ? a.blacklist.add(account) : a.blacklist.remove(account);
        if (changed) {
            List<String> one = new ArrayList<>(Collections.singletonList(account));
            Events.emit(Events.BLACKLIST_CHANGED, add
                    ? new BlackListChangedNotify(one, new ArrayList<String>())
                    : new BlackListChangedNotify(new ArrayList<String>(), one));
        }
        return null;
    }

    /** The other side (e.g. the app's backend after a mutual follow) makes account a friend, or not. */
    public synchronized void setFriend(String account, boolean friend) {
        requireLogin();
        Account a = account();
        if (friend) {
            Friend f = new Friend(account);
            a.friends.put(account, f);
            Events.emit(Events.FRIEND_CHANGED, new FriendChangedNotify(
                    new ArrayList<>(Collections.singletonList(f)), new ArrayList<String>()));
        } else if (a.friends.remove(account) != null) {
            Events.emit(Events.FRIEND_CHANGED, new FriendChangedNotify(
                    new ArrayList<Friend>(), new ArrayList<>(Collections.singletonList(account))));
        }
    }

    // ---------------------------------------------------------------- one-to-one messages

    public synchronized void setParser(MsgAttachmentParser parser) {
        this.parser = parser;
    }

    private MsgAttachment parse(String attachJson) {
        return parser == null || attachJson == null ? null : parser.parse(attachJson);
    }

    /** The logged-in account sends msg (built by MessageBuilder) to its session. */
    public synchronized Void sendMessage(IMMessage msg) {
        String me = requireLogin();
        MessageImpl m = (MessageImpl) msg;
        m.setFromAccount(me);
        m.setTime(System.currentTimeMillis());
        if (m.getAttachment() != null) {
            m.setAttachStr(m.getAttachment().toJson(true));
        }
        Session s = session(m.getSessionId());
        s.messages.add(m);
        Events.emit(Events.RECENT_CONTACTS, Collections.singletonList(recent(m.getSessionId(), s)));
        return null;
    }

    /** from sends the logged-in account a text (attachJson null) or custom message; blacklisted senders are dropped. */
    public synchronized IMMessage receiveMessage(String from, String text, String attachJson) {
        requireLogin();
        if (account().blacklist.contains(from)) {
            return null;
        }
        MessageImpl m = new MessageImpl(from, SessionTypeEnum.P2P,
                attachJson == null ? MsgTypeEnum.text : MsgTypeEnum.custom, from);
        m.setContent(text);
        m.setAttachStr(attachJson);
        m.setAttachment(parse(attachJson));
        Session s = session(from);
        s.messages.add(m);
        s.unread++;
        Events.emit(Events.P2P_MESSAGES, Collections.<IMMessage>singletonList(m));
        Events.emit(Events.RECENT_CONTACTS, Collections.singletonList(recent(from, s)));
        return m;
    }

    /** Up to limit messages of the session with contactId up to time, those nearest it; oldest first when asc. */
    public synchronized List<IMMessage> history(String contactId, long time, int limit, boolean asc) {
        requireLogin();
        Session s = account().sessions.get(contactId);
        List<IMMessage> out = new ArrayList<>();
        for (IMMessage m : s == null ? Collections.<IMMessage>emptyList() : s.messages) {
            if (m.getTime() <= time) {
                out.add(m);
            }
        }
        int n = Math.min(limit, out.size());
        out = new ArrayList<>(out.subList(out.size() - n, out.size()));
        if (!asc) {
            Collections.reverse(out);
        }
        return out;
    }

    private Session session(String contactId) {
        Account a = account();
        Session s = a.sessions.get(contactId);
        if (s == null) {
            s = new Session();
            a.sessions.put(contactId, s);
        }
        return s;
    }

    private static RecentContact recent(String contactId, Session s) {
        return new RecentContact(contactId, SessionTypeEnum.P2P, s.messages.get(s.messages.size() - 1), s.unread);
    }

    /** The sessions of the logged-in account, latest first. */
    public synchronized List<RecentContact> recentContacts() {
        requireLogin();
        List<RecentContact> out = new ArrayList<>();
        for (Map.Entry<String, Session> e : account().sessions.entrySet()) {
            if (!e.getValue().messages.isEmpty()) {
                out.add(recent(e.getKey(), e.getValue()));
            }
        }
        Collections.sort(out, new Comparator<RecentContact>() {
            @Override
            public int compare(RecentContact a, RecentContact b) {
                return Long.compare(b.getTime(), a.getTime());
            }
        });
        return out;
    }

    public synchronized void clearUnread(String contactId) {
        Account a = account();
        Session s = a == null ? null : a.sessions.get(contactId);
        if (s != null && s.unread != 0) {
            s.unread = 0;
            Events.emit(Events.RECENT_CONTACTS, Collections.singletonList(recent(contactId, s)));
        }
    }

    // ---------------------------------------------------------------- notifications from the service

    public synchronized void customNotification(String from, String content) {
        requireLogin();
        Events.emit(Events.CUSTOM_NOTIFICATION, new CustomNotification(from, content, System.currentTimeMillis()));
    }

    public synchronized void broadcast(String from, String content) {
        requireLogin();
        Events.emit(Events.BROADCAST, new BroadcastMessage(ids.getAndIncrement(), from, content, System.currentTimeMillis()));
    }

    public synchronized void systemMessage(String from, String content) {
        requireLogin();
        Account a = account();
        SystemMessage m = new SystemMessage(ids.getAndIncrement(), from, content, System.currentTimeMillis());
        a.systemMessages.add(m);
        int unread = 0;
        for (SystemMessage s : a.systemMessages) {
            if (s.isUnread()) {
                unread++;
            }
        }
        Events.emit(Events.SYSTEM_MESSAGE, m);
        Events.emit(Events.SYSTEM_UNREAD, unread);
    }

    // ---------------------------------------------------------------- chat rooms: made by the backend

    /** Makes the room (or reopens and updates it); the creator becomes its CREATOR member. */
    public synchronized void createRoom(String roomId, String creator, String name, Map<String, Object> extension) {
        Room r = rooms.get(roomId);
        if (r == null) {
            r = new Room(roomId);
            rooms.put(roomId, r);
        }
        r.valid = true;
        r.name = name;
        r.extension = extension == null ? null : new HashMap<>(extension);
        if (r.creator != null && !r.creator.equals(creator)) {
            Member old = r.members.get(r.creator);
            if (old != null) {
                old.type = MemberType.NORMAL;
            }
        }
        r.creator = creator;
        Member c = r.members.get(creator);
        if (c == null) {
            c = new Member(creator, MemberType.CREATOR);
            c.nick = nameOf(creator);
            c.avatar = avatarOf(creator);
            r.members.put(creator, c);
        }
        c.type = MemberType.CREATOR;
    }

    /** Replaces the room's extension (when given) and tells the members with a ChatRoomInfoUpdated notification. */
    public synchronized void updateRoom(String roomId, Map<String, Object> extension, Map<String, Object> notifyExtension) {
        Room r = room(roomId);
        if (extension != null) {
            r.extension = new HashMap<>(extension);
        }
        notify(r, NotificationType.ChatRoomInfoUpdated, r.creator, new ArrayList<String>(), notifyExtension);
    }

    /** The room's extension as the backend keeps it (null: no such room or none set). */
    public synchronized Map<String, Object> roomExtension(String roomId) {
        Room r = roomId == null ? null : rooms.get(roomId);
        return r == null || r.extension == null ? null : new HashMap<>(r.extension);
    }

    /** The accounts online in the room (empty: no such room). */
    public synchronized List<String> onlineAccounts(String roomId) {
        List<String> out = new ArrayList<>();
        Room r = roomId == null ? null : rooms.get(roomId);
        if (r != null) {
            for (Member m : r.members.values()) {
                if (m.online) {
                    out.add(m.account);
                }
            }
        }
        return out;
    }

    /** The messages sent in the room, oldest first (empty: no such room). */
    public synchronized List<ChatRoomMessage> history(String roomId) {
        Room r = roomId == null ? null : rooms.get(roomId);
        return r == null ? new ArrayList<ChatRoomMessage>() : new ArrayList<>(r.history);
    }

    /** The backend mutes account in the room (its messages are refused with MUTED), or unmutes it. */
    public synchronized void setMuted(String roomId, String account, boolean muted) {
        Member m = room(roomId).members.get(account);
        if (m == null) {
            throw new NimCall.Failure(NOT_IN_ROOM, account + " is not in chat room " + roomId);
        }
        m.muted = muted;
    }

    /** The room's queue (key to value) as the backend sees it (empty: no such room). */
    public synchronized Map<String, String> queueOf(String roomId) {
        Room r = roomId == null ? null : rooms.get(roomId);
        return r == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(r.queue);
    }

    /** The role account has in the room (null: the room does not know account). */
    public synchronized MemberType memberType(String roomId, String account) {
        Room r = roomId == null ? null : rooms.get(roomId);
        Member m = r == null || account == null ? null : r.members.get(account);
        return m == null ? null : m.type;
    }

    /** Closes the room: everyone in it is sent out with CHAT_ROOM_INVALID. */
    public synchronized void closeRoom(String roomId) {
        Room r = room(roomId);
        r.valid = false;
        for (Member m : r.members.values()) {
            if (m.online) {
                m.online = false;
                if (m.account.equals(me())) {
                    Events.emit(Events.ROOM_KICK_OUT, new ChatRoomKickOutEvent(roomId, ChatRoomKickOutReason.CHAT_ROOM_INVALID, null));
                }
            }
        }
        r.queue.clear();
        r.transientOwner.clear();
    }

    // ---------------------------------------------------------------- chat rooms: members

    private Room room(String roomId) {
        Room r = roomId == null ? null : rooms.get(roomId);
        if (r == null) {
            throw new NimCall.Failure(NOT_FOUND, "no chat room " + roomId);
        }
        if (!r.valid) {
            throw new NimCall.Failure(ROOM_CLOSED, "chat room " + roomId + " closed");
        }
        return r;
    }

    private static Member online(Room r, String account) {
        Member m = account == null ? null : r.members.get(account);
        if (m == null || !m.online) {
            throw new NimCall.Failure(NOT_IN_ROOM, account + " is not in chat room " + r.roomId);
        }
        return m;
    }

    /** The room as the logged-in account, who must be in it, sees it. */
    private Room myRoom(String roomId) {
        requireLogin();
        Room r = room(roomId);
        online(r, me());
        return r;
    }

    public synchronized EnterChatRoomResultData enter(String roomId, String account, String nick, String avatar,
                                                      Map<String, Object> extension) {
        Room r = room(roomId);
        Member m = r.members.get(account);
        if (m != null && m.blacklisted) {
            throw new NimCall.Failure(ROOM_BLACKLISTED, account + " is on the blacklist of chat room " + roomId);
        }
        if (m == null) {
            m = new Member(account, MemberType.GUEST);
            r.members.put(account, m);
        }
        m.nick = nick != null ? nick : nameOf(account);
        m.avatar = avatar != null ? avatar : avatarOf(account);
        m.extension = extension == null ? null : new HashMap<>(extension);
        m.online = true;
        m.enterTime = System.currentTimeMillis();
        notify(r, NotificationType.ChatRoomMemberIn, account, targets(account), null);
        return new EnterChatRoomResultData(roomId, info(r), m.copy(roomId));
    }

    /** The logged-in account enters; the room's status goes LOGINING then LOGINED. */
    public synchronized EnterChatRoomResultData enterAsMe(String roomId, String nick, String avatar,
                                                          Map<String, Object> extension) {
        String me = requireLogin();
        try {
            EnterChatRoomResultData d = enter(roomId, me, nick, avatar, extension);
            enterErrorCodes.remove(roomId);
            Events.emit(Events.ROOM_STATUS, new ChatRoomStatusChangeData(roomId, StatusCode.LOGINING));
            Events.emit(Events.ROOM_STATUS, new ChatRoomStatusChangeData(roomId, StatusCode.LOGINED));
            return d;
        } catch (NimCall.Failure f) {
            enterErrorCodes.put(roomId, f.code);
            throw f;
        }
    }

    /** The last failed enter's code for the room, 0 when none. */
    public synchronized int enterErrorCode(String roomId) {
        Integer c = enterErrorCodes.get(roomId);
        return c == null ? 0 : c;
    }

    public synchronized void exit(String roomId, String account) {
        Room r = roomId == null ? null : rooms.get(roomId);
        Member m = r == null || account == null ? null : r.members.get(account);
        if (m == null || !m.online) {
            return;
        }
        m.online = false;
        dropTransient(r, account);
        notify(r, NotificationType.ChatRoomMemberExit, account, targets(account), null);
    }

    private void leaveAllRooms(String account) {
        for (Room r : rooms.values()) {
            exit(r.roomId, account);
        }
    }

    public synchronized ChatRoomInfo fetchInfo(String roomId) {
        return info(myRoom(roomId));
    }

    private static ChatRoomInfo info(Room r) {
        int online = 0;
        for (Member m : r.members.values()) {
            if (m.online) {
                online++;
            }
        }
        return new ChatRoomInfo(r.roomId, r.name, r.creator, online,
                r.extension == null ? null : new HashMap<>(r.extension));
    }

    public synchronized List<ChatRoomMember> fetchMembers(String roomId, MemberQueryType type, long time, int limit) {
        Room r = myRoom(roomId);
        List<Member> found = new ArrayList<>();
        for (Member m : r.members.values()) {
            boolean take;
            if (type == MemberQueryType.GUEST) {
                take = m.online && !m.fixed() && (time <= 0 || m.enterTime < time);
            } else if (type == MemberQueryType.ONLINE_NORMAL) {
                take = m.online && m.type != MemberType.GUEST;
            } else {
                take = m.fixed();
            }
            if (take) {
                found.add(m);
            }
        }
        if (type == MemberQueryType.GUEST) {
            Collections.sort(found, new Comparator<Member>() {
                @Override
                public int compare(Member a, Member b) {
                    return Long.compare(b.enterTime, a.enterTime);
                }
            });
        } else {
            Collections.sort(found, new Comparator<Member>() {
                @Override
                public int compare(Member a, Member b) {
                    return a.type.ordinal() - b.type.ordinal();
                }
            });
        }
        List<ChatRoomMember> out = new ArrayList<>();
        for (Member m : found) {
            if (limit > 0 && out.size() >= limit) {
                break;
            }
            out.add(m.copy(roomId));
        }
        return out;
    }

    public synchronized List<ChatRoomMember> fetchMembersByIds(String roomId, List<String> accounts) {
        Room r = myRoom(roomId);
        List<ChatRoomMember> out = new ArrayList<>();
        if (accounts != null) {
            for (String a : accounts) {
                Member m = r.members.get(a);
                if (m != null) {
                    out.add(m.copy(roomId));
                }
            }
        }
        return out;
    }

    /** Whether the room exists and is not closed. */
    public synchronized boolean isRoomOpen(String roomId) {
        Room r = roomId == null ? null : rooms.get(roomId);
        return r != null && r.valid;
    }

    /** The owner makes target a manager (ADMIN) or takes it back (NORMAL). */
    public synchronized ChatRoomMember markManager(String roomId, String operator, String target, boolean add) {
        Room r = room(roomId);
        online(r, operator);
        if (!operator.equals(r.creator) || target == null || target.equals(r.creator)) {
            throw new NimCall.Failure(NO_PERMISSION, operator + " may not change the role of " + target);
        }
        Member m = known(r, target);
        m.type = add ? MemberType.ADMIN : MemberType.NORMAL;
        notify(r, add ? NotificationType.ChatRoomManagerAdd : NotificationType.ChatRoomManagerRemove,
                operator, targets(target), null);
        return m.copy(roomId);
    }

    /** The owner or a manager puts target on the room's blacklist (it is sent out) or takes it off. */
    public synchronized ChatRoomMember markBlackList(String roomId, String operator, String target, boolean add) {
        Room r = room(roomId);
        Member op = online(r, operator);
        Member m = known(r, target);
        checkMayManage(r, op, m);
        m.blacklisted = add;
        if (add) {
            if (m.online) {
                sendOut(r, m, ChatRoomKickOutReason.BE_BLACKLISTED, null);
            }
            notify(r, NotificationType.ChatRoomMemberBlackAdd, operator, targets(target), null);
        }
        return m.copy(roomId);
    }

    /** The owner or a manager sends target, who must be in the room, out of it. */
    public synchronized Void kick(String roomId, String operator, String target, Map<String, Object> notifyExtension) {
        Room r = room(roomId);
        Member op = online(r, operator);
        Member m = r.members.get(target);
        if (m == null || !m.online) {
            throw new NimCall.Failure(NOT_FOUND, target + " is not in chat room " + roomId);
        }
        checkMayManage(r, op, m);
        sendOut(r, m, ChatRoomKickOutReason.KICK_OUT_BY_MANAGER, notifyExtension);
        notify(r, NotificationType.ChatRoomMemberKicked, operator, targets(target), notifyExtension);
        return null;
    }

    private static void checkMayManage(Room r, Member op, Member target) {
        boolean allowed = (op.type == MemberType.CREATOR || op.type == MemberType.ADMIN)
                && target.type != MemberType.CREATOR
                && !(op.type == MemberType.ADMIN && target.type == MemberType.ADMIN)
                && !op.account.equals(target.account);
        if (!allowed) {
            throw new NimCall.Failure(NO_PERMISSION, op.account + " may not manage " + target.account + " in " + r.roomId);
        }
    }

    private Member known(Room r, String account) {
        if (account == null) {
            throw new NimCall.Failure(NOT_FOUND, "no account");
        }
        Member m = r.members.get(account);
        if (m == null) {
            m = new Member(account, MemberType.GUEST);
            m.nick = nameOf(account);
            m.avatar = avatarOf(account);
            r.members.put(account, m);
        }
        return m;
    }

    private void sendOut(Room r, Member m, ChatRoomKickOutReason reason, Map<String, Object> extension) {
        m.online = false;
        dropTransient(r, m.account);
        if (m.account.equals(me())) {
            Events.emit(Events.ROOM_KICK_OUT, new ChatRoomKickOutEvent(r.roomId, reason,
                    extension == null ? null : new HashMap<>(extension)));
        }
    }

    private static ArrayList<String> targets(String account) {
        return new ArrayList<>(Collections.singletonList(account));
    }

    // ---------------------------------------------------------------- chat rooms: queue (mic seats)

    public synchronized List<Entry<String, String>> fetchQueue(String roomId) {
        Room r = myRoom(roomId);
        List<Entry<String, String>> out = new ArrayList<>();
        for (Map.Entry<String, String> e : r.queue.entrySet()) {
            out.add(new Entry<>(e.getKey(), e.getValue()));
        }
        return out;
    }

    /** Adds or replaces the element key; a transient one goes when operator leaves the room. */
    public synchronized Void offerQueue(String roomId, String operator, String key, String value, boolean isTransient) {
        Room r = room(roomId);
        online(r, operator);
        if (key == null) {
            throw new NimCall.Failure(NOT_FOUND, "no queue key");
        }
        r.queue.put(key, value);
        if (isTransient) {
            r.transientOwner.put(key, operator);
        } else {
            r.transientOwner.remove(key);
        }
        notifyQueue(r, operator, ChatRoomQueueChangeType.OFFER, key, value, null);
        return null;
    }

    /** Takes out the element key (the first one when key is null). */
    public synchronized Entry<String, String> pollQueue(String roomId, String operator, String key) {
        Room r = room(roomId);
        online(r, operator);
        if (key == null && !r.queue.isEmpty()) {
            key = r.queue.keySet().iterator().next();
        }
        if (key == null || !r.queue.containsKey(key)) {
            throw new NimCall.Failure(NOT_FOUND, "no queue element " + key + " in " + roomId);
        }
        String value = r.queue.remove(key);
        r.transientOwner.remove(key);
        notifyQueue(r, operator, ChatRoomQueueChangeType.POLL, key, value, null);
        return new Entry<>(key, value);
    }

    private void dropTransient(Room r, String account) {
        Map<String, String> dropped = new LinkedHashMap<>();
        Iterator<Map.Entry<String, String>> it = r.transientOwner.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> e = it.next();
            if (e.getValue().equals(account)) {
                dropped.put(e.getKey(), r.queue.remove(e.getKey()));
                it.remove();
            }
        }
        if (!dropped.isEmpty()) {
            notifyQueue(r, account, ChatRoomQueueChangeType.PARTCLEAR, null, null, dropped);
        }
    }

    // ---------------------------------------------------------------- chat rooms: messages

    /** The logged-in account sends msg to its room. Nothing comes back to the sender's own observers. */
    public synchronized Void sendRoomMessage(ChatRoomMessage msg) {
        ChatRoomMessageImpl m = (ChatRoomMessageImpl) msg;
        Room r = myRoom(m.getSessionId());
        Member me = online(r, me());
        if (me.muted) {
            throw new NimCall.Failure(MUTED, me.account + " is muted in " + r.roomId);
        }
        m.setFromAccount(me.account);
        m.setTime(System.currentTimeMillis());
        if (m.getAttachment() != null) {
            m.setAttachStr(m.getAttachment().toJson(true));
        }
        r.history.add(m);
        return null;
    }

    /** from, who is in the room, sends a text (attachJson null) or custom message to everyone in it. */
    public synchronized ChatRoomMessage receiveRoomMessage(String roomId, String from, String text, String attachJson) {
        Room r = room(roomId);
        Member sender = online(r, from);
        ChatRoomMessageImpl m = new ChatRoomMessageImpl(roomId,
                attachJson == null ? MsgTypeEnum.text : MsgTypeEnum.custom, from);
        m.setContent(text);
        m.setAttachStr(attachJson);
        m.setAttachment(parse(attachJson));
        m.setChatRoomMessageExtension(extensionOf(sender));
        r.history.add(m);
        deliver(r, m);
        return m;
    }

    private static ChatRoomMessageExtension extensionOf(Member m) {
        return m == null ? new ChatRoomMessageExtension(null, null, null)
                : new ChatRoomMessageExtension(m.nick, m.avatar, m.extension == null ? null : new HashMap<>(m.extension));
    }

    private void notify(Room r, NotificationType type, String operator, ArrayList<String> targets,
                        Map<String, Object> extension) {
        ArrayList<String> nicks = new ArrayList<>();
        for (String t : targets) {
            Member m = r.members.get(t);
            nicks.add(m == null ? null : m.nick);
        }
        Member op = operator == null ? null : r.members.get(operator);
        ChatRoomNotificationAttachment a = new ChatRoomNotificationAttachment(type, operator,
                op == null ? null : op.nick, targets, nicks, extension == null ? null : new HashMap<>(extension));
        notification(r, operator, a);
    }

    private void notifyQueue(Room r, String operator, ChatRoomQueueChangeType type, String key, String content,
                             Map<String, String> contentMap) {
        Member op = r.members.get(operator);
        notification(r, operator, new ChatRoomQueueChangeAttachment(operator, op == null ? null : op.nick, type,
                key, content, contentMap));
    }

    private void notification(Room r, String operator, ChatRoomNotificationAttachment a) {
        ChatRoomMessageImpl m = new ChatRoomMessageImpl(r.roomId, MsgTypeEnum.notification, operator);
        m.setAttachment(a);
        m.setAttachStr(a.toJson(false));
        m.setChatRoomMessageExtension(extensionOf(operator == null ? null : r.members.get(operator)));
        deliver(r, m);
    }

    /** Hands m to this client's observers if its account is in the room. */
    private void deliver(Room r, ChatRoomMessage m) {
        String me = me();
        Member mine = me == null ? null : r.members.get(me);
        if (mine != null && mine.online) {
            Events.emit(Events.ROOM_MESSAGES, Collections.singletonList(m));
        }
    }
}
