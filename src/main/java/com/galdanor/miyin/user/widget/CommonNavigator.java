/*
 * Lays out tab titles in a horizontal row over an indicator view and keeps both in step with the
 * pager. Every change of adapter or adjust mode rebuilds all children from the adapter. onLayout
 * then hands the titles' bounds to the indicator. onPageScrolled gives each title its selection
 * fraction and passes the scroll position to the indicator. selectedIndex, set by onPageSelected,
 * lets a rebuild restore the current selection.
 */
package com.galdanor.miyin.user.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal row of the adapter's titles with its indicator under them. In adjust mode the
 * titles share the whole width equally; otherwise each takes its own width from the left.
 * {@link MagicIndicator} passes the pager's scroll and selection to it.
 */
public class CommonNavigator extends FrameLayout {

    private final LinearLayout titleContainer;
    private final List<TitleView> titles = new ArrayList<>();
    private NavigatorAdapter adapter;
    private IndicatorView indicator;
    private boolean adjustMode;
    private int selectedIndex;

    public CommonNavigator(Context context) {
        super(context);
        titleContainer = new LinearLayout(context);
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Kotlin reads isAdjustMode together with setAdjustMode as one property, as in
     * navigator.isAdjustMode = true.
     */
    public boolean isAdjustMode() {
        return adjustMode;
    }

    public boolean getAdjustMode() {
        return adjustMode;
    }

    public void setAdjustMode(boolean adjustMode) {
        this.adjustMode = adjustMode;
        // Rebuilds at once; called before an adapter is set, the rebuild returns early and only
        // clears the children.
        build();
    }

    public NavigatorAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(NavigatorAdapter adapter) {
        this.adapter = adapter;
        build();
    }

    private void build() {
        removeAllViews();
        titleContainer.removeAllViews();
        titles.clear();
        indicator = null;
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TitleView title = adapter.getTitleView(getContext(), i);
            // Titles that are not Views are skipped, so an index in titles can then differ from
            // the adapter's index.
            if (!(title instanceof View)) {
                continue;
            }
            // Adjust mode gives every title zero width and weight 1, so three titles each take a
            // third of the row.
            LinearLayout.LayoutParams lp = adjustMode
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            titleContainer.addView((View) title, lp);
            titles.add(title);
        }
        IndicatorView indicatorView = adapter.createIndicator(getContext());
        if (indicatorView instanceof View) {
            View view = (View) indicatorView;
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // Added before titleContainer, so the titles are drawn over the indicator.
            addView(view);
            indicator = indicatorView;
        }
        addView(titleContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Applies the last selected page to the new children without waiting for a scroll.
        onPageScrolled(selectedIndex, 0f);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (indicator == null) {
            return;
        }
        List<Rect> positions = new ArrayList<>(titleContainer.getChildCount());
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            View child = titleContainer.getChildAt(i);
            // Each title's bounds are shifted by the container's offset into the navigator's own
            // coordinates.
            positions.add(new Rect(titleContainer.getLeft() + child.getLeft(), titleContainer.getTop() + child.getTop(),
                    titleContainer.getLeft() + child.getRight(), titleContainer.getTop() + child.getBottom()));
        }
        indicator.onTitlePositions(positions);
    }

    public void onPageScrolled(int position, float positionOffset) {
        for (int i = 0; i < titles.size(); i++) {
            // Position 1 with offset 0.3 gives title 1 the fraction 0.7, title 2 the fraction 0.3
            // and every other title 0.
            float fraction = i == position ? 1f - positionOffset : i == position + 1 ? positionOffset : 0f;
            titles.get(i).onSelectionChanged(i, fraction);
        }
        if (indicator != null) {
            indicator.onPageScrolled(position, positionOffset);
        }
    }

    public void onPageSelected(int position) {
        selectedIndex = position;
        onPageScrolled(position, 0f);
    }
}
