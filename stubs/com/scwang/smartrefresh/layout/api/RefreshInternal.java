// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): own code,
// written from what the app's header and footer implement. The layout calls these as it moves.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public interface RefreshInternal {
    View getView();

    /**
     * This layout never calls getSpinnerStyle, setPrimaryColors, onHorizontalDrag or
     * isSupportHorizontalDrag, which the library uses for styling and sideways drags.
     */
    SpinnerStyle getSpinnerStyle();

    void setPrimaryColors(int... colors);

    /** Once, after the first layout: height = own height, maxDragHeight = how far it can be pulled. */
    void onInitialized(RefreshKernel kernel, int height, int maxDragHeight);

    void onHorizontalDrag(float percentX, int offsetX, int offsetMax);

    boolean isSupportHorizontalDrag();

    /** While the finger pulls: percent = offset / height. */
    void onPulling(float percent, int offset, int height, int maxDragHeight);

    /** While it moves back after the finger let go (without refreshing / loading). */
    void onReleasing(float percent, int offset, int height, int maxDragHeight);

    /** Let go past its height: refreshing / loading begins. */
    void onReleased(RefreshLayout refreshLayout, int height, int maxDragHeight);

    /** Refreshing / loading has started: time to animate. */
    void onStartAnimator(RefreshLayout refreshLayout, int height, int maxDragHeight);

    /** Refreshing / loading finished; returns how long (ms) to stay visible before hiding. */
    int onFinish(RefreshLayout refreshLayout, boolean success);

    void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState);
}
