// Stand-in for the NetEase NIM UIKit (not served): the recent contacts list.
// A support Fragment listing the logged-in account's sessions from MsgService, latest first: the
// contact's name (its IM profile, else the account), the last message (text, or the callback's
// digest of a custom attachment) and the unread count. It follows MsgServiceObserve's recent
// contact changes while its view exists. A subclass may inflate its own layout: a RecyclerView
// with id "recycler_view" is used as the list (else one is added to the root view), and views
// "emptyBg" / "message_list_empty_hint" are shown while the list is empty. Views are built in
// code; no UIKit resources are needed.
package com.netease.nim.uikit.business.recent;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class RecentContactsFragment extends Fragment {
    private static final long REQUEST_DELAY_MS = 250;

    private final List<RecentContact> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Adapter adapter = new Adapter();
    private RecentContactsCallback callback;
    private RecyclerView recyclerView;
    private View emptyBg;
    private View emptyHint;
    private boolean observing;

    private final Observer<List<RecentContact>> recentObserver = new Observer<List<RecentContact>>() {
        @Override
        public void onEvent(List<RecentContact> changed) {
            if (changed == null) {
                return;
            }
            for (RecentContact c : changed) {
                Iterator<RecentContact> it = items.iterator();
                while (it.hasNext()) {
                    RecentContact old = it.next();
                    if (old.getContactId().equals(c.getContactId()) && old.getSessionType() == c.getSessionType()) {
                        it.remove();
                    }
                }
                items.add(c);
            }
            sortAndShow();
        }
    };

    private final Runnable loader = new Runnable() {
        @Override
        public void run() {
            NIMClient.getService(MsgService.class).queryRecentContacts()
                    .setCallback(new RequestCallbackWrapper<List<RecentContact>>() {
                        @Override
                        public void onResult(int code, List<RecentContact> result, Throwable exception) {
                            if (code != 200 || result == null) {
                                return;
                            }
                            items.clear();
                            items.addAll(result);
                            sortAndShow();
                        }
                    });
        }
    };

    public void setCallback(RecentContactsCallback callback) {
        this.callback = callback;
    }

    /** Reloads the list from MsgService (after a short pause when delay). */
    public void requestMessages(boolean delay) {
        handler.removeCallbacks(loader);
        handler.postDelayed(loader, delay ? REQUEST_DELAY_MS : 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        root.addView(new RecyclerView(context), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        View list = byName(view, "recycler_view");
        recyclerView = list instanceof RecyclerView ? (RecyclerView) list : firstRecyclerView(view);
        if (recyclerView == null && view instanceof ViewGroup) {
            recyclerView = new RecyclerView(context);
            ((ViewGroup) view).addView(recyclerView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        emptyBg = byName(view, "emptyBg");
        emptyHint = byName(view, "message_list_empty_hint");
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
        }
        NIMClient.getService(MsgServiceObserve.class).observeRecentContact(recentObserver, true);
        observing = true;
        requestMessages(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(loader);
        if (observing) {
            NIMClient.getService(MsgServiceObserve.class).observeRecentContact(recentObserver, false);
            observing = false;
        }
        recyclerView = null;
        emptyBg = null;
        emptyHint = null;
    }

    private static View byName(View root, String idName) {
        Context c = root.getContext();
        int id = c.getResources().getIdentifier(idName, "id", c.getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }

    private static RecyclerView firstRecyclerView(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = firstRecyclerView(g.getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private void sortAndShow() {
        // The UIKit's list also puts sticky-tagged sessions on top; here the order is by time
        // alone.
        Collections.sort(items, new Comparator<RecentContact>() {
            @Override
            public int compare(RecentContact a, RecentContact b) {
                return Long.compare(b.getTime(), a.getTime());
            }
        });
        adapter.notifyDataSetChanged();
        int empty = items.isEmpty() ? View.VISIBLE : View.GONE;
        if (emptyBg != null) {
            emptyBg.setVisibility(empty);
        }
        if (emptyHint != null) {
            emptyHint.setVisibility(empty);
        }
    }

    private String nameOf(RecentContact recent) {
        NimUserInfo info = NIMClient.getService(UserService.class).getUserInfo(recent.getContactId());
        return info == null || TextUtils.isEmpty(info.getName()) ? recent.getContactId() : info.getName();
    }

    private String digestOf(RecentContact recent) {
        if (recent.getMsgType() == MsgTypeEnum.custom) {
            return callback == null ? "" : callback.getDigestOfAttachment(recent, recent.getAttachment());
        }
        return recent.getContent() == null ? "" : recent.getContent();
    }

    private static final class Row extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView digest;
        final TextView time;
        final TextView unread;

        Row(LinearLayout view, TextView name, TextView digest, TextView time, TextView unread) {
            super(view);
            this.name = name;
            this.digest = digest;
            this.time = time;
            this.unread = unread;
        }
    }

    private final class Adapter extends RecyclerView.Adapter<Row> {
        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            Context c = parent.getContext();
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, c.getResources().getDisplayMetrics());
            LinearLayout row = new LinearLayout(c);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(pad, pad, pad, pad);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout texts = new LinearLayout(c);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(c);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            TextView digest = new TextView(c);
            digest.setSingleLine(true);
            digest.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(name);
            texts.addView(digest);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView time = new TextView(c);
            TextView unread = new TextView(c);
            unread.setPadding(pad / 2, 0, 0, 0);
            row.addView(time);
            row.addView(unread);
            return new Row(row, name, digest, time, unread);
        }

        @Override
        public void onBindViewHolder(Row holder, int position) {
            final RecentContact recent = items.get(position);
            holder.name.setText(nameOf(recent));
            holder.digest.setText(digestOf(recent));
            // A fixed month-day clock format here, where the UIKit shows a time relative to now.
            holder.time.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(recent.getTime())));
            holder.unread.setText(recent.getUnreadCount() > 0 ? String.valueOf(recent.getUnreadCount()) : "");
            holder.unread.setVisibility(recent.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
            // Tapping is the only action here; the UIKit's list also opens a long-press menu to
            // delete or stick a session.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        callback.onItemClick(recent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
