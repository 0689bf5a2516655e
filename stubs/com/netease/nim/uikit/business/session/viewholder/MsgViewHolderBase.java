// Stand-in for the NetEase NIM UIKit (not served): the item view of one message in a message list.
// A subclass names its layout (getContentResId), finds its views (inflateContentView) and fills
// them from message (bindContentView). createView/bind drive it.
package com.netease.nim.uikit.business.session.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public abstract class MsgViewHolderBase {
    protected final BaseMultiItemFetchLoadAdapter<?, ?> adapter;
    protected Context context;
    protected View view;
    protected IMMessage message;

    public MsgViewHolderBase(BaseMultiItemFetchLoadAdapter<?, ?> adapter) {
        this.adapter = adapter;
    }

    protected abstract int getContentResId();

    protected abstract void inflateContentView();

    protected abstract void bindContentView();

    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(int id) {
        return (T) view.findViewById(id);
    }

    /** Inflates the item's layout under parent (not attached) and finds its views. */
    public View createView(ViewGroup parent) {
        context = parent.getContext();
        // Only the subclass's content layout is inflated here; the UIKit's MsgViewHolderBase
        // places that content inside its own message item, with avatar, name and time around it.
        view = LayoutInflater.from(context).inflate(getContentResId(), parent, false);
        inflateContentView();
        return view;
    }

    /** Shows message in the item made by createView. */
    public void bind(IMMessage message) {
        this.message = message;
        bindContentView();
    }
}
