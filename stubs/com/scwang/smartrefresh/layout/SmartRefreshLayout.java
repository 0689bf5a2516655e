// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not served): own code,
// written from the app's calls. A small working pull-to-refresh / load-more layout: one content
// child (the other children stack on it), a header above it and a footer below it (children that
// implement RefreshHeader / RefreshFooter, else made by the default creators). Pulling the content
// down at its top refreshes; pulling it up at its end, scrolling a list to its end, or
// autoLoadMore() loads more; autoRefresh() refreshes. The listeners are called when refreshing /
// loading starts; finishRefresh / finishLoadMore end it (the header / footer stay visible for the
// time their onFinish returns).
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.support.v4.view.ScrollingView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshInternal;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

/**
 * Only plain touch interception drives dragging here. The library's layout also implements
 * NestedScrollingParent and follows nested scrolls, which this class never sees.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    /** How far past its height the header / footer can be pulled. */
    private static final float MAX_DRAG_RATE = 2.5f;
    /** Finger travel per pixel of movement. */
    private static final float DRAG_RATE = 0.5f;

    private static DefaultRefreshHeaderCreator headerCreator;
    private static DefaultRefreshFooterCreator footerCreator;

    private RefreshHeader header;
    private RefreshFooter footer;
    private View content;
    private View scrollTarget;
    /** The view whose scrolling is watched for reaching the end. */
    private View watched;

    private RefreshState state = RefreshState.None;
    private boolean enableRefresh = true;
    private boolean enableLoadMore = true;
    private boolean noMoreData;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;

    private int spinner;
    private boolean initialized;
    /** Counts starts and finishes, so that a late hide after a finish does not undo a newer start. */
    private int generation;

    private final int touchSlop;
    private float downY;
    /** 1 pulling down (refresh), -1 pulling up (load more), 0 not dragging. */
    private int dragging;

    private final RefreshKernel kernel = new RefreshKernel() {
        @Override
        public RefreshLayout getRefreshLayout() {
            return SmartRefreshLayout.this;
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        headerCreator = creator;
    }

    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        footerCreator = creator;
    }

    // ---- children ----

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isHeaderOrFooter(child)) {
            return;
        }
        if (child instanceof RefreshHeader && header == null) {
            header = (RefreshHeader) child;
        } else if (child instanceof RefreshFooter && footer == null) {
            footer = (RefreshFooter) child;
            footer.setNoMoreData(noMoreData);
        } else if (content == null) {
            content = child;
            scrollTarget = null;
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (header != null && child == header.getView()) {
            header = null;
        } else if (footer != null && child == footer.getView()) {
            footer = null;
        } else if (child == content) {
            content = null;
            scrollTarget = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addDefaultHeaderAndFooter();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addDefaultHeaderAndFooter();
    }

    private void addDefaultHeaderAndFooter() {
        if (header == null && headerCreator != null) {
            header = headerCreator.createRefreshHeader(getContext(), this);
            addView(header.getView(), 0, new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (footer == null && footerCreator != null) {
            footer = footerCreator.createRefreshFooter(getContext(), this);
            footer.setNoMoreData(noMoreData);
            addView(footer.getView(), new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private boolean isHeaderOrFooter(View child) {
        return (header != null && child == header.getView()) || (footer != null && child == footer.getView());
    }

    // ---- measure and layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || isHeaderOrFooter(child)) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            width = Math.max(width, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            height = Math.max(height, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        width = Math.max(width + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        height = Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));

        int innerWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        for (RefreshInternal internal : new RefreshInternal[]{header, footer}) {
            if (internal == null) {
                continue;
            }
            View view = internal.getView();
            LayoutParams lp = view.getLayoutParams();
            view.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    lp != null && lp.height >= 0
                            ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getMeasuredHeight() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (header != null && child == header.getView()) {
                child.layout(left, top - h, left + w, top);
            } else if (footer != null && child == footer.getView()) {
                child.layout(left, bottom, left + w, bottom + h);
            } else {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                child.layout(left + lp.leftMargin, top + lp.topMargin,
                        left + lp.leftMargin + w, top + lp.topMargin + h);
            }
        }
        if (!initialized) {
            initialized = true;
            if (header != null) {
                header.onInitialized(kernel, headerHeight(), (int) (headerHeight() * MAX_DRAG_RATE));
            }
            if (footer != null) {
                footer.onInitialized(kernel, footerHeight(), (int) (footerHeight() * MAX_DRAG_RATE));
            }
        }
        watchScrollToEnd();
        moveSpinner(spinner);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    private int headerHeight() {
        return header != null ? header.getView().getMeasuredHeight() : 0;
    }

    private int footerHeight() {
        return footer != null ? footer.getView().getMeasuredHeight() : 0;
    }

    /** Moves the content, header and footer by {@code offset} (> 0 shows the header, < 0 the footer). */
    private void moveSpinner(int offset) {
        // Every child, header and footer included, jumps to the same translation with no
        // animation. The library animates the spinner and places the header and footer by their
        // SpinnerStyle, which this class never reads.
        spinner = offset;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
    }

    // ---- the scrolling view inside the content ----

    private View scrollTarget() {
        if (scrollTarget == null && content != null) {
            scrollTarget = findScrollable(content);
        }
        return scrollTarget != null ? scrollTarget : content;
    }

    private static View findScrollable(View view) {
        if (view instanceof ScrollingView || view instanceof AbsListView || view instanceof ScrollView
                || view instanceof WebView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrollable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolling the list to its end loads more (when someone listens). */
    private void watchScrollToEnd() {
        final View target = scrollTarget();
        if (target == null || target == watched) {
            return;
        }
        watched = target;
        target.setOnScrollChangeListener(new OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (loadMoreListener != null && v == scrollTarget()
                        && v.canScrollVertically(-1) && !v.canScrollVertically(1)) {
                    autoLoadMore();
                }
            }
        });
    }

    // ---- touch ----

    private boolean canPullDown() {
        View target = scrollTarget();
        return state == RefreshState.None && enableRefresh && header != null
                && (target == null || !target.canScrollVertically(-1));
    }

    private boolean canPullUp() {
        View target = scrollTarget();
        return state == RefreshState.None && enableLoadMore && !noMoreData && footer != null
                && (target == null || !target.canScrollVertically(1));
    }

    /** Starts a drag when the finger moved past the slop in a direction the content can't scroll. */
    private boolean startDrag(float y) {
        float dy = y - downY;
        if (dy > touchSlop && canPullDown()) {
            dragging = 1;
        } else if (dy < -touchSlop && canPullUp()) {
            dragging = -1;
        } else {
            return false;
        }
        downY = y;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging != 0 || startDrag(ev.getY());
            default:
                return dragging != 0;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging == 0 && !startDrag(ev.getY())) {
                    return true;
                }
                pull((int) ((ev.getY() - downY) * DRAG_RATE));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != 0) {
                    release();
                }
                dragging = 0;
                return true;
            default:
                return true;
        }
    }

    private void pull(int offset) {
        if (dragging > 0) {
            int h = headerHeight();
            // The offset grows linearly at half the finger travel, up to the cap. With a 100 px
            // header, 300 px of finger travel gives 150 (ReleaseToRefresh), and 600 px gives 300,
            // clamped to 250. The library instead slows the pull along a curve once it passes the
            // header height.
            int offsetDown = Math.max(0, Math.min(offset, (int) (h * MAX_DRAG_RATE)));
            moveSpinner(offsetDown);
            setState(offsetDown >= h && h > 0 ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
            header.onPulling(h > 0 ? offsetDown / (float) h : 0f, offsetDown, h, (int) (h * MAX_DRAG_RATE));
        } else {
            int h = footerHeight();
            int offsetUp = Math.max(0, Math.min(-offset, (int) (h * MAX_DRAG_RATE)));
            moveSpinner(-offsetUp);
            setState(offsetUp >= h && h > 0 ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
            footer.onPulling(h > 0 ? offsetUp / (float) h : 0f, offsetUp, h, (int) (h * MAX_DRAG_RATE));
        }
    }

    private void release() {
        if (state == RefreshState.ReleaseToRefresh) {
            startRefresh();
        } else if (state == RefreshState.ReleaseToLoad) {
            startLoadMore();
        } else {
            RefreshInternal internal = dragging > 0 ? header : footer;
            int h = dragging > 0 ? headerHeight() : footerHeight();
            // onReleasing is called once, with offset 0, and the spinner jumps home. The library
            // calls it on every frame of its rebound animation.
            internal.onReleasing(0f, 0, h, (int) (h * MAX_DRAG_RATE));
            moveSpinner(0);
            setState(RefreshState.None);
        }
    }

    // ---- states ----

    private void setState(RefreshState newState) {
        RefreshState old = state;
        if (old == newState) {
            return;
        }
        state = newState;
        notifyState(old, newState);
    }

    private void notifyState(RefreshState old, RefreshState newState) {
        if (header != null) {
            header.onStateChanged(this, old, newState);
        }
        if (footer != null) {
            footer.onStateChanged(this, old, newState);
        }
    }

    /**
     * This runs in one step: the header jumps open and the listener is called at once. The
     * library's autoRefresh first animates the header open.
     */
    private void startRefresh() {
        generation++;
        int h = headerHeight();
        int max = (int) (h * MAX_DRAG_RATE);
        if (state == RefreshState.None) {
            setState(RefreshState.PullDownToRefresh);
        }
        setState(RefreshState.ReleaseToRefresh);
        if (header != null) {
            header.onReleased(this, h, max);
        }
        moveSpinner(h);
        setState(RefreshState.Refreshing);
        if (header != null) {
            header.onStartAnimator(this, h, max);
        }
        // With no listener, the state stays Refreshing until finishRefresh is called. In that case
        // the library ends the refresh by itself after a few seconds.
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        generation++;
        int h = footerHeight();
        int max = (int) (h * MAX_DRAG_RATE);
        if (state == RefreshState.None) {
            setState(RefreshState.PullUpToLoad);
        }
        setState(RefreshState.ReleaseToLoad);
        if (footer != null) {
            footer.onReleased(this, h, max);
        }
        moveSpinner(-h);
        setState(RefreshState.LoadReleased);
        setState(RefreshState.Loading);
        if (footer != null) {
            footer.onStartAnimator(this, h, max);
        }
        // Likewise, loading stays on until finishLoadMore when no listener is set, whereas the
        // library finishes it on its own.
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(this);
        }
    }

    /**
     * Ends refreshing / loading: the layout is idle (None) at once, so a new refresh may start;
     * the header / footer is hidden and told "None" after the delay its onFinish returns.
     */
    private void finish(RefreshInternal internal, boolean success) {
        final RefreshState old = state;
        // The layout reports None for the whole finish delay. The library passes through
        // RefreshFinish or LoadFinish meanwhile, and the header is then told old state to None
        // directly.
        state = RefreshState.None;
        final int finished = ++generation;
        int delay = internal != null ? internal.onFinish(this, success) : 0;
        Runnable hide = new Runnable() {
            @Override
            public void run() {
                if (finished == generation) {
                    moveSpinner(0);
                    notifyState(old, RefreshState.None);
                }
            }
        };
        if (delay > 0) {
            postDelayed(hide, delay);
        } else {
            hide.run();
        }
    }

    // ---- RefreshLayout ----

    @Override
    public ViewGroup getLayout() {
        return this;
    }

    @Override
    public RefreshState getState() {
        return state;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        refreshListener = listener;
        loadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        if (footer != null) {
            footer.setNoMoreData(noMoreData);
        }
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        return finishRefresh(true);
    }

    @Override
    public RefreshLayout finishRefresh(boolean success) {
        if (state == RefreshState.Refreshing) {
            finish(header, success);
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        return finishLoadMore(true);
    }

    @Override
    public RefreshLayout finishLoadMore(boolean success) {
        if (state == RefreshState.Loading) {
            finish(footer, success);
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMoreWithNoMoreData() {
        setNoMoreData(true);
        return finishLoadMore(true);
    }

    @Override
    public boolean autoRefresh() {
        if (state != RefreshState.None || !enableRefresh) {
            return false;
        }
        startRefresh();
        return true;
    }

    @Override
    public boolean autoLoadMore() {
        if (state != RefreshState.None || !enableLoadMore || noMoreData) {
            return false;
        }
        startLoadMore();
        return true;
    }

    @Override
    public boolean isRefreshing() {
        return state == RefreshState.Refreshing;
    }

    @Override
    public boolean isLoading() {
        return state == RefreshState.Loading;
    }
}
