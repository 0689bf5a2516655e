/*
 * ScrollView that reports scroll offsets, touch-down and end-of-touch direction to ScrollCallbacks
 * listeners. It can also hand a drag at the top over to an ancestor. onInterceptTouchEvent marks
 * the down, onScrollChanged tracks offset and direction, and onTouchEvent reports the direction on
 * up or cancel. While neither listener field is set, every override just defers to ScrollView and
 * no state is updated. Both offsets are saved and restored with the view's instance state.
 */
package cn.velrovo.utilscore.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.List;

public class ObservableScrollView extends ScrollView {

    private ScrollCallbacks callbacks;
    /**
     * Offset from the previous scroll event; it is compared with the new offset to choose UP or
     * DOWN.
     */
    private int prevScrollY;
    private int scrollY;
    /**
     * Null until the offset first changes; this class assigns only UP or DOWN, never STOP.
     */
    private ScrollState scrollState;
    private List<ScrollCallbacks> callbackList;

    /**
     * Set on touch down and cleared by the next scroll event, so only that event is flagged as the
     * first after the down.
     */
    private boolean pendingDown;
    private boolean dragging;
    /**
     * Copy of the previous move, used to compute the finger's step; cleared on up or cancel.
     */
    private MotionEvent lastTouchEvent;
    private ViewGroup touchInterceptionViewGroup;
    /**
     * Stays true from a handover to the parent until up or cancel, so a gesture is handed over
     * once at most.
     */
    private boolean interceptionStarted;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        prevScrollY = ss.prevScrollY;
        scrollY = ss.scrollY;
        super.onRestoreInstanceState(ss.getSuperState());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.prevScrollY = prevScrollY;
        ss.scrollY = scrollY;
        return ss;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without listeners the offset is not recorded, so getCurrentScrollY keeps its last value.
        if (hasNoCallbacks()) {
            return;
        }

        scrollY = t;

        // Reported before pendingDown is cleared, so only the first scroll after a down carries
        // true.
        notifyScrollChanged(t, pendingDown, dragging);
        if (pendingDown) {
            pendingDown = false;
        }

        // Equal offsets leave the previous direction in place.
        if (prevScrollY < t) {
            scrollState = ScrollState.UP;
        } else if (t < prevScrollY) {
            scrollState = ScrollState.DOWN;
        }
        prevScrollY = t;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (hasNoCallbacks()) {
            return super.onInterceptTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Marked in the intercept path, so a down that lands on a child view is seen as well.
            dragging = true;
            pendingDown = true;
            notifyDownMotion();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (hasNoCallbacks()) {
            return super.onTouchEvent(event);
        }

        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                interceptionStarted = false;
                dragging = false;
                lastTouchEvent = null;
                // Reports the last recorded direction, which may come from an earlier gesture, or
                // null before any scroll.
                notifyScrollStateChanged(scrollState);
                break;
            case MotionEvent.ACTION_MOVE:
                // On the first move the event serves as its own previous event, so dy is 0.
                if (lastTouchEvent == null) {
                    lastTouchEvent = event;
                }
                float dy = (event.getY() - lastTouchEvent.getY());
                lastTouchEvent = MotionEvent.obtainNoHistory(event);
                // dy is positive when the finger moves down. At offset 5, a 10 px downward move
                // gives 5 - 10 = -5 <= 0, so the view is at its top and the parent may take the
                // drag.
                if (getCurrentScrollY() - dy <= 0) {
                    if (interceptionStarted) {
                        return false;
                    }

                    // Defaults to the direct parent. The loop converts this view's coordinates
                    // into the parent's by adding each view's left and top, minus its scroll, on
                    // the way up.
                    ViewGroup parent = touchInterceptionViewGroup == null ? (ViewGroup) getParent() : touchInterceptionViewGroup;
                    float offsetX = 0;
                    float offsetY = 0;
                    for (View v = this; v != null && v != parent; v = (View) v.getParent()) {
                        offsetX += v.getLeft() - v.getScrollX();
                        offsetY += v.getTop() - v.getScrollY();
                    }
                    final MotionEvent intercepted = MotionEvent.obtainNoHistory(event);
                    intercepted.offsetLocation(offsetX, offsetY);

                    // If the parent would take the gesture, it gets a copy relabelled as a down,
                    // posted to run after the current event is handled. This view then returns
                    // false and stops consuming the drag.
                    if (parent.onInterceptTouchEvent(intercepted)) {
                        interceptionStarted = true;
                        intercepted.setAction(MotionEvent.ACTION_DOWN);
                        final ViewGroup parent1 = parent;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                parent1.dispatchTouchEvent(intercepted);
                            }
                        });
                        return false;
                    }
                    return super.onTouchEvent(event);
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    public void setScrollViewCallbacks(ScrollCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
        touchInterceptionViewGroup = viewGroup;
    }

    public int getCurrentScrollY() {
        return scrollY;
    }

    private void notifyDownMotion() {
        if (callbacks != null) {
            callbacks.onDownMotion();
        }
        if (callbackList != null) {
            for (int i = 0; i < callbackList.size(); i++) {
                callbackList.get(i).onDownMotion();
            }
        }
    }

    private void notifyScrollChanged(int t, boolean isDownMotion, boolean isDragging) {
        if (callbacks != null) {
            callbacks.onScrolled(t, isDownMotion, isDragging);
        }
        if (callbackList != null) {
            for (int i = 0; i < callbackList.size(); i++) {
                callbackList.get(i).onScrolled(t, isDownMotion, isDragging);
            }
        }
    }

    private void notifyScrollStateChanged(ScrollState scrollState) {
        if (callbacks != null) {
            callbacks.onStateChanged(scrollState);
        }
        if (callbackList != null) {
            for (int i = 0; i < callbackList.size(); i++) {
                callbackList.get(i).onStateChanged(scrollState);
            }
        }
    }

    /**
     * A non-null callback list alone is also enough to turn tracking on.
     */
    private boolean hasNoCallbacks() {
        return callbacks == null && callbackList == null;
    }

    /**
     * The parcel holds the superclass data, then prevScrollY, then scrollY; reading must follow
     * that same order.
     */
    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int prevScrollY;
        int scrollY;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            prevScrollY = in.readInt();
            scrollY = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(prevScrollY);
            out.writeInt(scrollY);
        }
    }
}
