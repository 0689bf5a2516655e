/*
 * Loads SVGA animations from URL strings through an SVGAParser that is created on first use, and
 * keeps up to five parsed results in an LRU keyed by the string. After release the cache is
 * emptied, and both new loads and parses still in flight end silently, with neither callback
 * invoked.
 */
package com.galdanor.miyin.room.widget

import android.content.Context
import android.support.v4.util.LruCache
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import java.net.URL

class SvgaCache {

    private var parser: SVGAParser? = null
    private val cache: LruCache<String, SVGAVideoEntity> = LruCache(5)
    private var released = false

    fun loadVideo(context: Context, key: String, success: (SVGAVideoEntity) -> Unit, failed: () -> Unit = {}) {
        if (released) return
        if (parser == null) {
            parser = SVGAParser(context)
        }
        // On a hit, success runs at once on the caller's thread.
        if (cache.get(key) != null) {
            success(cache.get(key))
        } else {
            // key must be a valid URL, because URL(key) throws on a malformed string.
            parser!!.parse(URL(key), object : SVGAParser.ParseCompletion {
                override fun onError() {
                    if (released) return
                    failed()
                }

                override fun onComplete(videoItem: SVGAVideoEntity) {
                    if (released) return
                    cache.put(key, videoItem)
                    success(videoItem)
                }
            })
        }

    }

    fun release() {
        cache.evictAll()
        released = true
    }
}
