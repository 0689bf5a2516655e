// Stand-in for SVGAPlayer-Android (com.opensource.svgaplayer), not served here: an animation renderer.
// The listener of an SVGAImageView's animation; onRepeat and onStep may be left out.
package com.opensource.svgaplayer;

public interface SVGACallback {
    void onPause();

    void onFinished();

    default void onRepeat() {
    }

    default void onStep(int frame, double percentage) {
    }
}
