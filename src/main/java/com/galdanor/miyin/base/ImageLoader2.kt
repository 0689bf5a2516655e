/*
 * Builds Glide requests for image urls, each with its own target size, disk cache strategy and
 * placeholder. For a url containing the image host string, every loader and resizeUrl rewrite the
 * url the same way before loading. They add "?imageslim" only when the url has no "?" yet, then
 * always append a pipe-separated segment carrying the width and height. resizeUrl gives that
 * rewritten string without loading anything. The loaders differ mainly in how they treat an empty
 * url.
 */
package com.galdanor.miyin.base

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.galdanor.miyin.R
import com.netease.nim.uikit.common.util.string.StringUtil

/**
 * 图片加载工具
 */
class ImageLoader2 {

    companion object {

        /**
         * 加载房间背景
         */
        fun loadRoomBackground(context: Context, url: String, imageView: ImageView) {
            // An empty url returns here and leaves whatever the view already shows.
            if(StringUtil.isEmpty(url)) {
                return
            }
            val sb = StringBuilder(url)
            if(url.contains("img.imagecdn.example")) {
                if(!url.contains("?")) {
                    sb.append("?imageslim")
                }
                sb.append("|imageView2/1/w/720/h/1280")
            }
            // DiskCacheStrategy.ALL stores both the fetched original and the decoded result on
            // disk.
            MiYinGlide.with(context)
                    .load(sb.toString())
                    .fallback(R.mipmap.ic_room_bg)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imageView)
        }


        fun loadBanner(glide: RequestManager, url: String?, banner: ImageView?, radius: Int) {
            // Nothing is loaded when url is empty or banner is null.
            if(!StringUtil.isEmpty(url) && banner != null) {
                val sb = StringBuilder(url)
                if(url != null && url.contains("img.imagecdn.example")) {
                    if(!url.contains("?")) {
                        sb.append("?imageslim")
                    }
                    // Banner crop 688x288, then rounded by radius through the RoundedCorners transformation.
                    sb.append("|imageView2/1/w/688/h/288")
                }
                // CenterCrop runs before RoundedCorners, so the corners are cut from the already
                // cropped image, and radius is in pixels.
                glide.load(sb.toString())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(CenterCrop(), RoundedCorners(radius))
                        .fallback(R.drawable.ic_default_banner)
                        .placeholder(R.drawable.ic_default_banner)
                        .into(banner)
            }
        }

        /**
         * 加载图片，需要指定width和height
         */
        fun loadSized(glide: RequestManager, url: String?, imageView: ImageView, width: Int, height: Int, placeholder : Int = R.drawable.ic_default_icon) {
            // Unlike loadRoomBackground and loadThumbnail, an empty url resets the view to the
            // placeholder, so a reused view does not keep an earlier image.
            if(StringUtil.isEmpty(url)) {
                imageView.setImageResource(placeholder)
                return
            }
            val sb = StringBuilder(url)
            if(url != null && url.contains("img.imagecdn.example")) {
                if(!url.contains("?")) {
                    sb.append("?imageslim")
                }
                sb.append("|imageView2/1/w/$width/h/$height")
            }
            // RESOURCE keeps only the decoded result on disk, not the fetched original.
            glide.load(sb.toString())
                    .fallback(placeholder)
                    .placeholder(placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imageView)
        }

        /**
         * 加载缩略图片
         */
        fun loadThumbnail(glide: RequestManager, url: String, imageView: ImageView, placeholder : Int = R.drawable.ic_default_icon) {
            if(StringUtil.isEmpty(url)) {
                return
            }
            val sb = StringBuilder(url)
            if(url.contains("img.imagecdn.example")) {
                if(!url.contains("?")) {
                    sb.append("?imageslim")
                }
                sb.append("|imageView2/1/w/360/h/640")
            }
            glide.load(sb.toString())
                    .fallback(placeholder)
                    .placeholder(placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imageView)
        }

        /**
         * Null comes back as null. A url without the host string, including an empty one, comes
         * back unchanged.
         */
        fun resizeUrl(url: String?, width: Int, height: Int): String? {
            if(url == null) {
                return url
            }
            val sb = StringBuilder(url)
            if(url.contains("img.imagecdn.example")) {
                if(!url.contains("?")) {
                    sb.append("?imageslim")
                }
                sb.append("|imageView2/1/w/$width/h/$height")
            }
            return sb.toString()
        }
    }
}
