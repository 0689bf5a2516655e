/*
 * Abstract source of the title count, each title view and an optional indicator, read by
 * CommonNavigator each time it rebuilds.
 */
package com.galdanor.miyin.user.widget;

import android.content.Context;

/**
 * Supplies the titles and the indicator of a {@link CommonNavigator}.
 */
public abstract class NavigatorAdapter {

    public abstract int getCount();

    public abstract TitleView getTitleView(Context context, int index);

    /**
     * The indicator, or null for none.
     */
    public abstract IndicatorView createIndicator(Context context);
}
