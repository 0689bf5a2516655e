// Stand-in for SVGAPlayer-Android (com.opensource.svgaplayer), not served here: an animation renderer.
// An ImageView that "plays" an SVGADrawable: nothing is rendered (the animations have no frames here),
// but the callback is told as a played animation would: startAnimation with loops > 0 finishes at once
// (onFinished posted on the main Looper); loops == 0 repeats until stopAnimation, which, like leaving
// the window, ends the running animation with onFinished.
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Times to play; 0 plays until stopped. */
    private int loops;
    /**
     * Only stored. The library clears the last frame after a stop when this is true.
     */
    private boolean clearsAfterStop = true;
    private SVGACallback callback;
    private boolean animating;
    /** Counts starts and stops, so a posted finish of an earlier run does nothing. */
    private int run;

    public SVGAImageView(Context context) {
        super(context);
    }

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SVGAImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getLoops() {
        return loops;
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public boolean getClearsAfterStop() {
        return clearsAfterStop;
    }

    public void setClearsAfterStop(boolean clearsAfterStop) {
        this.clearsAfterStop = clearsAfterStop;
    }

    public SVGACallback getCallback() {
        return callback;
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    public boolean isAnimating() {
        return animating;
    }

    /** Plays the SVGADrawable set on this view; does nothing without one. */
    public void startAnimation() {
        if (!(getDrawable() instanceof SVGADrawable)) {
            return;
        }
        animating = true;
        final int started = ++run;
        // This finishes on the next main-Looper turn, where the library first plays all frames
        // loops times. onStep and onRepeat are never called here.
        if (loops > 0) {
            mainHandler.post(() -> {
                if (run != started || !animating) {
                    return;
                }
                animating = false;
                SVGACallback c = callback;
                if (c != null) {
                    c.onFinished();
                }
            });
        }
    }

    /** Ends the running animation, if any, with onFinished. */
    public void stopAnimation() {
        if (!animating) {
            return;
        }
        animating = false;
        run++;
        SVGACallback c = callback;
        if (c != null) {
            c.onFinished();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }
}
