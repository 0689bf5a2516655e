// Stand-in for SVGAPlayer-Android (com.opensource.svgaplayer), not served here: an animation renderer.
// parse fetches and decodes nothing: it answers on the main Looper with an SVGAVideoEntity holding
// only the address (onError only for a null address).
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class SVGAParser {

    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored; the library keeps it for assets and its file cache.
     */
    public SVGAParser(Context context) {
    }

    public void parse(final URL url, final ParseCompletion callback) {
        mainHandler.post(() -> {
            if (callback == null) {
                return;
            }
            if (url == null) {
                callback.onError();
            } else {
                callback.onComplete(new SVGAVideoEntity(url));
            }
        });
    }
}
