// Stand-in for the NetEase NIM SDK (not served): one-to-one messages and recent contacts of the logged-in account.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.InProcessIm;
import com.netease.nimlib.NimCall;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;
import java.util.concurrent.Callable;

public class MsgService {
    /** The parser that turns received custom attachments (their toJson text) back into attachments. */
    public void registerCustomAttachmentParser(MsgAttachmentParser parser) {
        InProcessIm.get().setParser(parser);
    }

    /** Sends a message built by MessageBuilder; the session's recent contact is updated. */
    public InvocationFuture<Void> sendMessage(final IMMessage message, boolean resend) {
        return NimCall.run(new Callable<Void>() {
            @Override
            public Void call() {
                // The resend flag is not passed on here, so it has no effect.
                return InProcessIm.get().sendMessage(message);
            }
        });
    }

    /** Up to limit messages of the anchor's one-to-one session before its time (QUERY_OLD), those nearest it; oldest first when asc. */
    public InvocationFuture<List<IMMessage>> queryMessageListEx(final IMMessage anchor, final QueryDirectionEnum direction,
                                                               final int limit, final boolean asc) {
        return NimCall.run(new Callable<List<IMMessage>>() {
            @Override
            public List<IMMessage> call() {
                // direction is not passed on, as QUERY_OLD is the only value declared here.
                return InProcessIm.get().history(anchor.getSessionId(), anchor.getTime(), limit, asc);
            }
        });
    }

    /** The sessions, latest first. */
    public InvocationFuture<List<RecentContact>> queryRecentContacts() {
        return NimCall.run(new Callable<List<RecentContact>>() {
            @Override
            public List<RecentContact> call() {
                return InProcessIm.get().recentContacts();
            }
        });
    }

    public void clearUnreadCount(String account, SessionTypeEnum sessionType) {
        // sessionType is not passed on: only the account picks the session, whereas the SDK clears
        // the session named by account and type together.
        InProcessIm.get().clearUnread(account);
    }
}
