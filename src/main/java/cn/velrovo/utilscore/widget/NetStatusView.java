/*
 * Builds its whole layout in code: a centred vertical statusBox holding a ProgressBar and a
 * TextView, inside this FrameLayout. The static attach places the layer in the view tree and
 * records the anchor as content. The show methods then set status, the progress visibility, the
 * text and whether the box is clickable, and make the layer visible on top; hide and showContent
 * reset status to hidden. The box's click listener reads status and retryListener at tap time, so
 * a listener set after a show method applies from the next tap.
 */
package cn.velrovo.utilscore.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.velrovo.utilscore.R;
import cn.velrovo.utilscore.util.DisplayUtils;

/**
 * Status layer over a content view: loading (progress and text), empty (text), no network (text)
 * or nothing. It is transparent and does not take touches itself, so the content under it stays
 * usable; in the empty and no-network states a tap on the centred text calls the retry listener.
 * <p>
 * {@link #attach(View)} puts it over the given view: inside it when that view is a FrameLayout or
 * RelativeLayout (not a scroll view), else beside it in such a parent with the same layout
 * params, else it wraps the view and itself in a new FrameLayout that takes the view's place.
 */
public class NetStatusView extends FrameLayout {

    /**
     * These values only decide which states let a tap reach retryListener; the layer's look is set
     * directly by show.
     */
    private static final int STATUS_HIDDEN = 0;
    private static final int STATUS_LOADING = 1;
    private static final int STATUS_EMPTY = 2;
    private static final int STATUS_NO_NETWORK = 3;

    private final LinearLayout statusBox;
    private final ProgressBar progressBar;
    private final TextView messageView;
    private View content;
    private OnClickListener retryListener;
    private int status = STATUS_HIDDEN;

    public NetStatusView(Context context) {
        this(context, null);
    }

    public NetStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        statusBox = new LinearLayout(context);
        statusBox.setOrientation(LinearLayout.VERTICAL);
        statusBox.setGravity(Gravity.CENTER);
        // At density 3, 16dp becomes 16 * 3 + 0.5 = 48.5, which truncates to 48 px of padding on
        // each side.
        int padding = DisplayUtils.dp2px(context, 16f);
        statusBox.setPadding(padding, padding, padding, padding);

        progressBar = new ProgressBar(context);
        statusBox.addView(progressBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        // The text colour is fixed, while the text size is in sp, so it follows the user's font
        // scale.
        messageView.setTextColor(Color.parseColor("#999999"));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        messageView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = DisplayUtils.dp2px(context, 8f);
        statusBox.addView(messageView, textParams);

        // With WRAP_CONTENT and CENTER gravity the box keeps its content's size in the middle of
        // the layer; only the box has a click listener, not the whole layer.
        addView(statusBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // setOnClickListener also makes the box clickable. show and hide later set clickability to
        // match the state, and the status check inside the listener guards the time before either
        // runs.
        statusBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // status is checked again at tap time, so a tap that arrives after a switch to
                // loading or hidden is dropped.
                if ((status == STATUS_EMPTY || status == STATUS_NO_NETWORK) && retryListener != null) {
                    retryListener.onClick(v);
                }
            }
        });
        // The layer starts GONE, so attaching it changes nothing on screen until a show method
        // runs.
        setVisibility(GONE);
    }

    /**
     * Puts a hidden status view over anchor (see the class comment). Null when anchor is null; a
     * view that is not attached anywhere when anchor has no parent and cannot hold it.
     */
    public static NetStatusView attach(View anchor) {
        if (anchor == null) {
            return null;
        }
        NetStatusView statusView = new NetStatusView(anchor.getContext());
        // content is set before any placement, so showContent can unhide the anchor even when
        // attach returns early with a view that is not placed.
        statusView.content = anchor;
        ViewGroup.LayoutParams match = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // First case: the anchor itself stacks its children, so the layer goes in as its last
        // child at MATCH_PARENT and covers the anchor's own content.
        if (anchor instanceof ViewGroup && canOverlay((ViewGroup) anchor)) {
            ((ViewGroup) anchor).addView(statusView, match);
            return statusView;
        }
        ViewParent parent = anchor.getParent();
        if (!(parent instanceof ViewGroup)) {
            // The anchor has no ViewGroup parent yet, so the layer is returned without a place,
            // and the caller has to add it to a hierarchy.
            return statusView;
        }
        ViewGroup group = (ViewGroup) parent;
        int index = group.indexOfChild(anchor);
        ViewGroup.LayoutParams params = anchor.getLayoutParams();
        // Second case: adding at index + 1 puts the layer after the anchor in drawing order, so it
        // is drawn over it. A copy of the anchor's params gives it the same size, margins and
        // gravity or layout rules, without the two views sharing one params object.
        if (canOverlay(group) && params instanceof FrameLayout.LayoutParams) {
            group.addView(statusView, index + 1, new FrameLayout.LayoutParams((FrameLayout.LayoutParams) params));
        } else if (canOverlay(group) && params instanceof RelativeLayout.LayoutParams) {
            group.addView(statusView, index + 1, new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) params));
        } else {
            FrameLayout wrapper = new FrameLayout(anchor.getContext());
            // The anchor must leave its parent before the wrapper can take it; addView throws
            // IllegalStateException for a child that already has a parent.
            group.removeViewAt(index);
            wrapper.addView(anchor, match);
            wrapper.addView(statusView, match);
            // params is null when the anchor was added without layout params; the parent's
            // defaults then apply to the wrapper.
            if (params != null) {
                group.addView(wrapper, index, params);
            } else {
                group.addView(wrapper, index);
            }
        }
        return statusView;
    }

    // Containers whose children are stacked, so a MATCH_PARENT child lies over the others.
    private static boolean canOverlay(ViewGroup group) {
        // ScrollView and HorizontalScrollView extend FrameLayout but may host only one direct
        // child, so they are excluded before the FrameLayout test. NestedScrollView is matched by
        // its class name, so that class needs no import.
        if (group instanceof ScrollView || group instanceof HorizontalScrollView
                || group.getClass().getName().endsWith("NestedScrollView")) {
            return false;
        }
        // Only these two containers stack a MATCH_PARENT child over the others; a LinearLayout and
        // other parents take the wrapper path in attach.
        return group instanceof FrameLayout || group instanceof RelativeLayout;
    }

    public void setOnRetryClickListener(OnClickListener listener) {
        retryListener = listener;
    }

    public void showLoading() {
        // Loading shows the progress bar, and taps in this state do not reach the retry listener.
        show(STATUS_LOADING, R.string.util_core_status_loading, true);
    }

    public void showEmpty() {
        show(STATUS_EMPTY, R.string.util_core_status_empty, false);
    }

    public void showNoNetwork() {
        show(STATUS_NO_NETWORK, R.string.util_core_status_no_network, false);
    }

    /**
     * Hides the status layer and makes sure the content view is visible.
     */
    public void showContent() {
        // hide runs first, so status and clickability are reset even when content is null.
        hide();
        if (content != null) {
            content.setVisibility(VISIBLE);
        }
    }

    /**
     * Hides the status layer and leaves the content view as it is.
     */
    public void hide() {
        status = STATUS_HIDDEN;
        // The box is made unclickable while hidden, so a gone layer cannot fire a retry.
        statusBox.setClickable(false);
        setVisibility(GONE);
    }

    private void show(int newStatus, int textRes, boolean progress) {
        status = newStatus;
        // GONE rather than INVISIBLE lets the text sit centred alone in the empty and no-network
        // states.
        progressBar.setVisibility(progress ? VISIBLE : GONE);
        messageView.setText(textRes);
        statusBox.setClickable(newStatus == STATUS_EMPTY || newStatus == STATUS_NO_NETWORK);
        setVisibility(VISIBLE);
        // bringToFront moves the layer to the end of its parent's child list, so it is drawn over
        // siblings added to that parent after attach.
        bringToFront();
    }
}
