/*
 * Makes the app bar's fling direction follow the most recent drag. Each pre-scroll records whether
 * it moved down, and a fling whose velocity sign disagrees is flipped before it reaches the stock
 * AppBarLayout behavior, with the consumed flag recomputed for downward flings from a
 * RecyclerView.
 */
package com.galdanor.miyin.home.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public final class FlingBehavior extends AppBarLayout.Behavior {
    private boolean lastScrollDown;

    public FlingBehavior() {
    }

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        return adjustFlingVelocity(coordinatorLayout, (AppBarLayout) child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        trackPreScroll(coordinatorLayout, (AppBarLayout) child, target, dx, dy, consumed);
    }

    public boolean adjustFlingVelocity(CoordinatorLayout parent, AppBarLayout layout, View target, float velocityX, float velocityY, boolean consumed) {

        // Example: velocityY = -3000 after a downward drag becomes 3000, and velocityY = 2000
        // after an upward or zero drag becomes -2000.
        float adjustedVelY = (velocityY > 0 && !lastScrollDown)
                || (velocityY < 0 && lastScrollDown)
                ? -velocityY
                : velocityY;

        // Only let the app bar expand on a downward fling once the list is back near its top
        if (target instanceof RecyclerView && adjustedVelY < 0) {

            RecyclerView rv = (RecyclerView) target;

            // Overwrites the incoming flag: a first visible item at adapter position 5 gives true,
            // and position 2 gives false.
            consumed = (rv.getChildAdapterPosition(rv.getChildAt(0))) > 3;
        }


        return super.onNestedFling(parent, layout, target, velocityX, adjustedVelY, consumed);
    }

    public void trackPreScroll(CoordinatorLayout parent, AppBarLayout layout, View target, int dx, int dy, int[] consumed) {

        super.onNestedPreScroll(parent, layout, target, dx, dy, consumed);

        // Set after super so the next fling sees this drag's direction; a dy of 0 counts as not
        // down.
        lastScrollDown = dy > 0;

    }
}
