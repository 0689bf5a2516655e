// Stand-in for FlowLayout's TagAdapter (com.zhy.view.flowlayout, not served): own code, written
// from the app's calls. Supplies the tags of a TagFlowLayout and the ones selected at first.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Unlike the library's adapter, this one has no onSelected, unSelected or setSelected callbacks,
 * so a change in selection reaches only the layout's listeners.
 */
public abstract class TagAdapter<T> {

    private final List<T> datas;
    private final Set<Integer> preChecked = new HashSet<>();
    private OnDataChangedListener listener;

    public TagAdapter(List<T> datas) {
        this.datas = datas != null ? datas : new ArrayList<T>();
    }

    public int getCount() {
        return datas.size();
    }

    public T getItem(int position) {
        return datas.get(position);
    }

    /** The view of the tag at {@code position}. */
    public abstract View getView(FlowLayout parent, int position, T t);

    /** Selects these positions (the layout shows them again). */
    public void setSelectedList(int... positions) {
        Set<Integer> set = new HashSet<>();
        for (int p : positions) {
            set.add(p);
        }
        setSelectedList(set);
    }

    public void setSelectedList(Set<Integer> positions) {
        preChecked.clear();
        if (positions != null) {
            preChecked.addAll(positions);
        }
        notifyDataChanged();
    }

    public Set<Integer> getPreCheckedList() {
        return preChecked;
    }

    /** Makes the layout build its tag views again. */
    public void notifyDataChanged() {
        if (listener != null) {
            listener.onChanged();
        }
    }

    void setOnDataChangedListener(OnDataChangedListener listener) {
        this.listener = listener;
    }

    interface OnDataChangedListener {
        void onChanged();
    }
}
