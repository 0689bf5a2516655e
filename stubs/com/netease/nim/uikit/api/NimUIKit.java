// Stand-in for the NetEase NIM UIKit (not served): the UIKit entry point.
// Keeps the options and the account, the custom message item views registered per attachment
// class, and answers contact questions from the in-process IM's FriendService.
package com.netease.nim.uikit.api;

import android.content.Context;

import com.netease.nim.uikit.api.model.contact.ContactProvider;
import com.netease.nim.uikit.business.session.viewholder.MsgViewHolderBase;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NimUIKit {
    private static Context context;
    private static UIKitOptions options;
    private static String account;
    private static final Map<Class<? extends MsgAttachment>, Class<? extends MsgViewHolderBase>> VIEW_HOLDERS =
            new ConcurrentHashMap<>();
    private static final ContactProvider CONTACTS = new ContactProvider() {
        @Override
        public boolean isMyFriend(String account) {
            return NIMClient.getService(FriendService.class).isMyFriend(account);
        }
    };

    private NimUIKit() {
    }

    public static void init(Context context, UIKitOptions options) {
        NimUIKit.context = context.getApplicationContext();
        NimUIKit.options = options == null ? new UIKitOptions() : options;
    }

    public static Context getContext() {
        return context;
    }

    public static UIKitOptions getOptions() {
        return options;
    }

    public static void setAccount(String account) {
        NimUIKit.account = account;
    }

    public static String getAccount() {
        return account;
    }

    /** Messages whose attachment is of attachmentClass are shown with a viewHolderClass item. */
    public static void registerMsgItemViewHolder(Class<? extends MsgAttachment> attachmentClass,
                                                 Class<? extends MsgViewHolderBase> viewHolderClass) {
        VIEW_HOLDERS.put(attachmentClass, viewHolderClass);
    }

    /**
     * A new item of the class registered for the attachment's class (or a superclass of it) made
     * with adapter, or null when none is registered.
     */
    public static MsgViewHolderBase createMsgViewHolder(MsgAttachment attachment, BaseMultiItemFetchLoadAdapter<?, ?> adapter) {
        for (Class<?> c = attachment == null ? null : attachment.getClass(); c != null; c = c.getSuperclass()) {
            Class<? extends MsgViewHolderBase> holder = VIEW_HOLDERS.get(c);
            if (holder != null) {
                try {
                    Constructor<? extends MsgViewHolderBase> ctor = holder.getConstructor(BaseMultiItemFetchLoadAdapter.class);
                    return ctor.newInstance(adapter);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot make " + holder, e);
                }
            }
        }
        return null;
    }

    /** Teams are never created in this client: there is no team session to open. */
    public static void startTeamSession(Context context, String teamId) {
        android.util.Log.w("NimUIKit", "no team session " + teamId + ": teams are not supported");
    }

    public static ContactProvider getContactProvider() {
        return CONTACTS;
    }
}
