/*
 * Paints a filled circle of a fixed radius centred in the width-by-height size given at
 * construction, shaded by a radial gradient. The colour's RGB is fully opaque at the centre and
 * fades to alpha 200 at the rim. The gradient is built on the first draw and reused afterwards.
 * Equality and hash use size, colour and radius, so two halos built with the same values compare
 * equal.
 */
package com.galdanor.miyin.room.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable

class HaloDrawable(private val context: Context,
                   private val width: Int,
                   private val height: Int,
                   private val color: Int,
                   private val radius: Int) : Drawable() {
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var gradient: RadialGradient? = null

    override fun draw(canvas: Canvas) {
        val x = width / 2
        val y = height / 2

        // The gradient is built once and reused on every later draw
        if (gradient == null) {

            // Any alpha in color is dropped and the channels are rebuilt: for 0xFF336699 the
            // result is red 0x33, green 0x66 and blue 0x99.
            val innerColor = Color.argb(200, color and 0xff0000 shr 16, color and 0xff00 shr 8, color and 0x0000ff)
            val outerColor = Color.argb(255, color and 0xff0000 shr 16, color and 0xff00 shr 8, color and 0x0000ff)
            paint.style = Paint.Style.FILL

            // The opaque colour sits at the centre and the alpha-200 colour at the edge; CLAMP
            // never shows because the circle stops at the radius.
            gradient = RadialGradient(x.toFloat(), y.toFloat(), radius.toFloat(), outerColor, innerColor, Shader.TileMode.CLAMP)
            paint.shader = gradient
        }
        // The centre comes from the constructor's width and height, not from getBounds, so bounds
        // set later do not move the circle.
        canvas.drawCircle(x.toFloat(), y.toFloat(), radius.toFloat(), paint)
    }

    override fun getIntrinsicWidth(): Int {
        return width
    }

    override fun getIntrinsicHeight(): Int {
        return height
    }

    override fun getMinimumWidth(): Int {
        return 0
    }

    override fun getMinimumHeight(): Int {
        return 0
    }

    /**
     * The paint alpha scales the shader's output, so this fades the whole halo.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Reported as transparent, which means the drawable never claims to cover what lies beneath
     * it.
     */
    override fun getOpacity(): Int {
        return PixelFormat.TRANSPARENT
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HaloDrawable

        if (width != other.width) return false
        if (height != other.height) return false
        if (color != other.color) return false
        if (radius != other.radius) return false

        return true
    }

    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + color
        result = 31 * result + radius
        return result
    }

    companion object
}
