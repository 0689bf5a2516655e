package cn.velrovo.utilscore.widget;

/**
 * Listener for ObservableScrollView, called from its scroll and touch handling. A gesture's
 * onDownMotion arrives before that gesture's first onScrolled.
 */
public interface ScrollCallbacks {

    /**
     * Called when the ScrollView has been scrolled.
     *
     * @param scrollY The current vertical scroll of the ScrollView.
     * @param firstScroll True for the first scroll event after MotionEvent.ACTION_DOWN,
     *                    otherwise false.
     * @param dragging True if the scroll events are caused by dragging, otherwise false.
     *                 When the value is false and firstScroll is true, it means that the scroll
     *                 is caused by flinging.
     */
    void onScrolled(int scrollY, boolean firstScroll, boolean dragging);

    /**
     * Called when the ScrollView's motion has changed to MotionEvent.ACTION_DOWN.
     */
    void onDownMotion();

    /**
     * Called when the user's touch on the ScrollView ends
     * (MotionEvent.ACTION_UP or MotionEvent.ACTION_CANCEL).
     *
     * @param scrollState The last scroll direction, UP or DOWN, or null before any scroll.
     */
    void onStateChanged(ScrollState scrollState);
}
