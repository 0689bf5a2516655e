package com.galdanor.miyin.user.widget;

import android.graphics.Rect;

import java.util.List;

/**
 * The mark drawn under the selected title of a {@link CommonNavigator}.
 */
public interface IndicatorView {

    /**
     * The bounds of every title, in the navigator's coordinates, after each layout.
     */
    void onTitlePositions(List<Rect> positions);

    /**
     * The pager shows page position and, by positionOffset (0..1), part of the next one.
     */
    void onPageScrolled(int position, float positionOffset);
}
