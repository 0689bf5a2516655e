// Stand-in for SVGAPlayer-Android (com.opensource.svgaplayer), not served here: an animation renderer.
// A parsed animation. Nothing is fetched or decoded here: it holds only the address it was parsed from
// and has no frames.
package com.opensource.svgaplayer;

import java.net.URL;

public class SVGAVideoEntity {
    final URL source;

    SVGAVideoEntity(URL source) {
        this.source = source;
    }
}
