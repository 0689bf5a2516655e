/*
 * Shows a network image inline in a TextView's text. It starts with the default drawable sized
 * width by height, loads the url through Glide on an IO thread when the span is created, then on
 * the main thread swaps in the result and asks the TextView to redraw. getDrawable returns
 * whichever image is current, and draw and getSize place that image against the paint's font
 * metrics. Because the TextView is held weakly, a view that is gone stops both the load and the
 * swap.
 */
package com.galdanor.miyin.room.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.text.style.ImageSpan
import android.widget.TextView
import com.galdanor.miyin.base.MiYinGlide
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import java.lang.ref.WeakReference

/**
 * 异步加载网络图片的ImageSpan
 */
class AsyncImageSpan(
    defaultDrawable: Drawable,
    textView: TextView,
    private val url: String,
    private val width: Int,
    private val height: Int,
    private val padding: Int
) : ImageSpan(defaultDrawable) {

    private var image: Drawable? = defaultDrawable
    private val textView: WeakReference<TextView>? = WeakReference(textView)
    private var loading = false

    init {
        // drawable here goes through the overridden getDrawable, which already returns
        // defaultDrawable because image is set above; sizing it keeps getSize correct before the
        // network image arrives.
        drawable!!.setBounds(0, 0, width, height)
        loadImage()
    }

    private fun loadImage() {
        // Skips a second load while one is running, an empty url, or a TextView that has been
        // collected.
        if (loading || TextUtils.isEmpty(url) || textView?.get() == null) return
        loading = true
        Single.create(SingleOnSubscribe<Drawable> {
            // submit().get() blocks until Glide finishes, so the work runs on the IO scheduler;
            // override(width, height) with centerCrop matches the result to the span's size.
            val drawable = MiYinGlide.with(textView!!.get()!!).asDrawable()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .dontAnimate()
                .centerCrop()
                .override(width, height)
                .load(url)
                .submit()
                .get()
            if (drawable == null)
                it.onError(Exception("drawable 为空"))
            else
                it.onSuccess(drawable)
        }).doFinally(io.reactivex.functions.Action {
            // Runs after success or error, so loadImage can start again later.
            loading = false
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(io.reactivex.functions.BiConsumer { result, _ ->
                val tv = textView?.get()
                // On error result is null and the default image stays; bounds are set again on the
                // loaded drawable so it matches width by height.
                if (tv != null && result != null) {
                    image = result
                    image!!.setBounds(0, 0, width, height)
                    tv.postInvalidate()
                }
            })
    }

    override fun getDrawable(): Drawable? {
        return image
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val b = drawable
        if (b != null) {
            canvas.save()
            val fontMetricsInt = paint.fontMetricsInt
            // By default the image bottom sits on the line bottom; ALIGN_BASELINE lifts it by the
            // descent onto the baseline.
            var transY = bottom - b.bounds.bottom
            if (mVerticalAlignment == ALIGN_BASELINE) {
                transY -= fontMetricsInt.descent
            } else if (mVerticalAlignment == ALIGN_BOTTOM) {
                // Centers the image on the midpoint between ascent and descent around baseline y;
                // e.g. y = 100, ascent -30, descent 8 and an image 40 high give a center at 89 and
                // a top at 69.
                transY = (y + fontMetricsInt.descent + y + fontMetricsInt.ascent) / 2 -
                        b.bounds.bottom / 2
            }
            canvas.translate(x, transY.toFloat())
            b.draw(canvas)
            canvas.restore()
        }
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fmi: Paint.FontMetricsInt?
    ): Int {
        val d = drawable
        if (d != null) {
            val rect = d.bounds
            if (fmi != null) {
                val fmiTmp = paint.fontMetricsInt
                val fontHeight = fmiTmp.bottom - fmiTmp.top
                val drHeight = rect.bottom - rect.top
                // Line metrics take the image height and are shifted up by a quarter of the font
                // height; e.g. an image 40 high with a font 48 high gives top -32 and bottom 8.
                fmi.top = -drHeight / 2 - fontHeight / 4
                fmi.ascent = fmi.top
                fmi.bottom = drHeight / 2 - fontHeight / 4
                fmi.descent = fmi.bottom
            }
            // Bounds start at 0, so this is width plus padding.
            return rect.right + padding
        }
        return 0
    }
}
