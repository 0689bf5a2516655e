/*
 * Lays out a RecyclerView under a banner it depends on and splits vertical nested scrolling
 * between the two. Upward drags first slide the banner up to a collapsed height, and downward
 * drags the list cannot absorb slide it back. Each banner move places the list at the banner's
 * bottom edge while scaling and fading the banner. When a fling begins or a scroll stops,
 * startFling snaps the banner fully open or collapsed with a Scroller stepped by a Handler-posted
 * runnable; isFlinging keeps a stop from restarting a snap under way, and a new scroll aborts it.
 */
package com.galdanor.miyin.home.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import com.galdanor.miyin.R;

import cn.velrovo.utilscore.log.LogUtils;

import java.lang.ref.WeakReference;

public class HeaderScrollingBehavior extends CoordinatorLayout.Behavior {

    /**
     * Set only when layoutDependsOn matches the banner id; every other method reads it through
     * getBanner, so it must be bound first.
     */
    private WeakReference<View> bannerRef;
    private Scroller scroller;
    private Handler handler;
    private boolean isHidden = false;
    /**
     * True from startFling until the runnable sees the scroller finish; settleHeader checks it,
     * and it is cleared when a new scroll is accepted.
     */
    private boolean isFlinging = false;

    public HeaderScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        handler = new Handler();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Every override here casts the child to RecyclerView, so the behavior can only be
        // attached to one.
        return bindBanner(parent, (RecyclerView) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateWithBanner(parent, (RecyclerView) child, dependency);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        return layoutContent(parent, (RecyclerView) child, layoutDirection);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, View child, View target, float velocityX, float velocityY) {
        return handleFling(coordinatorLayout, (RecyclerView) child, target, velocityX, velocityY);
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        consumeNestedPreScroll(coordinatorLayout, (RecyclerView) child, target, dx, dy, consumed, type);
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        consumeNestedScroll(coordinatorLayout, (RecyclerView) child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
    }

    @Override
    public void onNestedScrollAccepted(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes, int type) {
        acceptNestedScroll(coordinatorLayout, (RecyclerView) child, directTargetChild, target, nestedScrollAxes, type);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes, int type) {
        return canAcceptNestedScroll(coordinatorLayout, (RecyclerView) child, directTargetChild, target, nestedScrollAxes, type);
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int type) {
        settleHeader(coordinatorLayout, (RecyclerView) child, target, type);
    }

    public boolean bindBanner(CoordinatorLayout parent, RecyclerView child, View dependency) {
        if (dependency != null && dependency.getId() == R.id.banner) {
            bannerRef = new WeakReference<>(dependency);
            return true;
        } else {
            return false;
        }
    }

    public boolean layoutContent(CoordinatorLayout parent, RecyclerView child, int layoutDirection) {
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // A list that is not match_parent gets the default layout. A match_parent list is cut to
        // the parent height minus the collapsed header, which is the space left once the banner
        // collapses.
        if (lp.height != CoordinatorLayout.LayoutParams.MATCH_PARENT) {
            return super.onLayoutChild(parent, child, layoutDirection);
        }

        int childHeight = (int) (parent.getHeight() - getCollapsedHeight());

        child.layout(0, 0, parent.getWidth(), childHeight);
        return true;
    }

    public boolean updateWithBanner(CoordinatorLayout parent, RecyclerView child, View dependency) {
        Resources res = getBanner().getResources();
        // 1 while the banner is fully expanded, 0 once it is collapsed
        float ratio = 1 - Math.abs(dependency.getTranslationY() / (dependency.getHeight() - res.getDimension(R.dimen.collapsed_header_height)));

        // The list's top follows the banner's visible bottom edge, e.g. a height of 600 moved by
        // -400 puts the list at 200.
        float headerTop = dependency.getHeight() + dependency.getTranslationY();

        child.setTranslationY(headerTop);

        // The banner grows from scale 1 when expanded to 1.4 when collapsed, while fading from
        // opaque to transparent.
        float scale = 1 + (1 - ratio) * .4f;
        dependency.setScaleX(scale);
        dependency.setScaleY(scale);
        dependency.setAlpha(ratio);

        return true;
    }

    public void acceptNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull RecyclerView child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes, int type) {
        // Aborting makes the pending runnable's next computeScrollOffset return false, so the old
        // snap stops before this drag moves the banner.
        scroller.abortAnimation();
        isFlinging = false;
        super.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
    }

    public void consumeNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull RecyclerView child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        LogUtils.logDebug("onNestedPreScroll:  dx=" + dx + ",dy=" + dy + ",consumed" + consumed[1] + ",type=" + type);
        // dy < 0 means scroll down, RecyclerView scrolling has higher priority than Children Banner.
        if (dy < 0) {
            return;
        }
        View banner = getBanner();
        // Example with banner height 600 and collapsed height 200, so the limit is -400:
        // translationY -100 with dy 30 moves it to -130 and consumes all 30. From -390 with dy 20,
        // the result -410 fails the test, so nothing moves and the list gets the whole scroll.
        float topBumpBack = banner.getTranslationY() - dy;

        // Move the banner up and consume the scroll until it reaches its collapsed height
        if (topBumpBack > -(banner.getHeight() - getCollapsedHeight())) {
            banner.setTranslationY(topBumpBack);
            consumed[1] = dy;
        }
    }

    public void consumeNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull RecyclerView child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        LogUtils.logDebug("onNestedScroll:  dxConsumed=" + dxConsumed + ",dyConsumed=" + dyConsumed + ",dxUnconsumed" + dxUnconsumed + ",dyUnconsumed=" + dyUnconsumed);
        // dy < 0 means scroll down.
        if (dyUnconsumed > 0) {
            return;
        }
        // Let Banner respond the drag
        View banner = getBanner();
        // dyUnconsumed is zero or negative here, so this moves the banner down: -100 with -30
        // becomes -70, while -20 with -30 would reach 10 and is skipped, leaving the banner at
        // -20.
        float topBumpBack = banner.getTranslationY() - dyUnconsumed;
        if (topBumpBack < 0) {
            banner.setTranslationY(topBumpBack);
        }
    }

    public boolean handleFling(CoordinatorLayout coordinatorLayout, RecyclerView child, View target, float velocityX, float velocityY) {
        // Returning true tells the coordinator the fling is taken, so the list does not fling
        // itself.
        return startFling(velocityY);
    }

    public void settleHeader(@NonNull CoordinatorLayout coordinatorLayout, @NonNull RecyclerView child, @NonNull View target, int type) {
        if (!isFlinging) {
            // 800 is not above the threshold in startFling, so a release without a fling snaps to
            // the nearer end.
            startFling(800);
        }
    }

    private boolean startFling(float velocityY) {
        float to;
        float from = getBanner().getTranslationY();
        float collapseTop = -(getBanner().getHeight() - getCollapsedHeight());
        // A banner already at either resting position needs no snap, and the fling is passed on.
        if (from == 0 || from == collapseTop) {
            return false;
        }
        if (Math.abs(velocityY) > 800) {
            to = velocityY > 0 ? collapseTop : 0;
        } else {
            // Example with collapseTop -400: from -150 the distances are 150 and 250, so the
            // banner reopens to 0.
            to = Math.abs(from) < Math.abs(from - collapseTop) ? 0 : collapseTop;
            velocityY = 800;
        }
        // Duration is 1,000,000 / |velocity| ms, so 800 gives 1250ms and 4000 gives 250ms;
        // positions are truncated to int.
        scroller.startScroll(0, (int) from, 0, (int) (to - from), (int) (1000000f / Math.abs(velocityY)));
        handler.post(flingRunnable);
        isFlinging = true;
        return true;
    }

    private Runnable flingRunnable = new Runnable() {

        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                getBanner().setTranslationY(scroller.getCurrY());
                // Reposting itself steps the banner once per message until the scroller finishes.
                handler.post(this);
            } else {
                isHidden = getBanner().getTranslationY() != 0;
                isFlinging = false;
            }
        }
    };

    private float getCollapsedHeight() {
        return getBanner().getResources()
                .getDimension(R.dimen.collapsed_header_height);
    }

    private View getBanner() {
        return bannerRef.get();
    }

    /**
     * Accepts only nested scrolls along the vertical axis.
     */
    public boolean canAcceptNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                         @NonNull RecyclerView child,
                                         @NonNull View directTargetChild,
                                         @NonNull View target,
                                         int nestedScrollAxes, int type) {

        // Returning true is what routes the later accept, pre-scroll, scroll, fling and stop
        // callbacks for this gesture to this behavior.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }
}
