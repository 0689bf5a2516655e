/*
 * Loads images for Matisse's picker through requests started from MiYinGlide.with(context), each
 * forcing its size with override. The full-size paths run at HIGH priority. The thumbnail paths
 * decode as bitmaps with a placeholder and fit-center, so a GIF shows as a still frame. The
 * methods share no state.
 */
package com.galdanor.miyin.base

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Priority
import com.zhihu.matisse.engine.ImageEngine

/**
 * 服务于Matisse
 */
class GlideImageEngine : ImageEngine {

    /**
     * loadGifImage requests GIFs with a width and height; loadThumbnail requests bitmaps with a
     * square size and placeholder.
     */
    override fun loadGifImage(context: Context?, resize_x: Int, resize_y: Int, view: ImageView?, uri: Uri?) {
        // asGif decodes the uri as an animated GIF at exactly resize_x by resize_y rather than the
        // view's measured size.
        MiYinGlide.with(context)
                .asGif()
                .load(uri)
                .override(resize_x, resize_y)
                .priority(Priority.HIGH)
                .into(view)
    }

    override fun loadThumbnail(context: Context?, resize: Int, placeholder: Drawable?, view: ImageView?, uri: Uri?) {
        // A square override with fitCenter keeps the whole picture inside the cell, and the
        // placeholder shows until the bitmap is ready.
        MiYinGlide.with(context)
                .asBitmap()
                .load(uri)
                .placeholder(placeholder)
                .override(resize, resize)
                .fitCenter()
                .into(view)
    }

    override fun loadImage(context: Context?, resize_x: Int, resize_y: Int, view: ImageView?, uri: Uri?) {
        // With neither asBitmap nor asGif, Glide picks the decoder from the loaded data.
        MiYinGlide.with(context)
                .load(uri)
                .override(resize_x, resize_y)
                .priority(Priority.HIGH)
                .into(view)
    }

    /**
     * Same request as loadThumbnail: bitmap, placeholder, square size, fit-center.
     */
    override fun loadGifThumbnail(context: Context?, resize: Int, placeholder: Drawable?, view: ImageView?, uri: Uri?) {
        MiYinGlide.with(context)
                .asBitmap()
                .load(uri)
                .placeholder(placeholder)
                .override(resize, resize)
                .fitCenter()
                .into(view)
    }

}
