/*
 * Hosts one CommonNavigator that fills the whole bar and forwards pager scroll and selection calls
 * to it, so MagicIndicatorBinder never reaches the navigator directly.
 */
package com.galdanor.miyin.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The tab bar of a pager screen: holds a {@link CommonNavigator} and passes it the pager's scroll
 * and selection ({@link MagicIndicatorBinder#bind}).
 */
public class MagicIndicator extends FrameLayout {

    private CommonNavigator navigator;

    public MagicIndicator(Context context) {
        super(context);
    }

    public MagicIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonNavigator getNavigator() {
        return navigator;
    }

    public void setNavigator(CommonNavigator navigator) {
        this.navigator = navigator;
        // Setting a new navigator removes the old one; null leaves the bar empty.
        removeAllViews();
        if (navigator != null) {
            addView(navigator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * With no navigator set, scroll and selection calls are dropped.
     */
    public void onPageScrolled(int position, float positionOffset) {
        if (navigator != null) {
            navigator.onPageScrolled(position, positionOffset);
        }
    }

    public void onPageSelected(int position) {
        if (navigator != null) {
            navigator.onPageSelected(position);
        }
    }
}
