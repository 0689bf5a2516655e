/*
 * Fits one image inside a fixed box, keeping its aspect ratio, and centres it. The constructor
 * calls initTile when the path is non-empty. initTile reads the file's bounds, picks the smaller
 * of the width and height ratios, and waits on Glide to decode the image at that size. Only when
 * that succeeds does it set the tile, the centring offsets and the paint. draw and the paint
 * setters check for null, so a failed load draws nothing.
 */
package com.galdanor.miyin.room.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bumptech.glide.request.FutureTarget;
import com.galdanor.miyin.base.MiYinGlide;

/**
 * 自定义实现的单张图片Drawable，计算出绘制的布局，绘制在画板上
 *
 */
public class SingleImageDrawable extends Drawable {

    /**
     * The smaller of the width and height ratios, so the image fits both sides of the box.
     */
    private float scale;

    private Paint paint;
    /**
     * X轴方向的偏移量
     */
    private int offsetX;
    /**
     * Y轴方向的偏移量
     */
    private int offsetY;

    private int width, height;
    private Context context;
    private String path;
    private SingleTile tile;

    /**
     * @param path 图片路径
     * @param width 展示宽（固定值）
     * @param height 展示高（固定值）
     */
    SingleImageDrawable(Context context, String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.context = context;

        // With an empty path no tile or paint is built; draw then returns early, and setAlpha and
        // setColorFilter skip the null paint.
        if (!TextUtils.isEmpty(path)) {
            initTile();
        }
    }

    private void initTile() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float scaleWidth = (0f + width) / options.outWidth;
        float scaleHeight = (0f + height) / options.outHeight;
        // Example: a 200x100 box and a 400x400 file give ratios 0.5 and 0.25, so scale is 0.25 and
        // the override is 100x100.
        scale = scaleWidth > scaleHeight ? scaleHeight : scaleWidth;
        FutureTarget<Bitmap> future = MiYinGlide.with(context)
                .asBitmap().dontAnimate().autoClone()
                .override((int) (options.outWidth * scale), (int) (options.outHeight * scale))
                .load(path).submit();
        Bitmap map = null;
        try {
            map = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed load returns before the paint is made, leaving both tile and paint null.
        if (map == null) {
            return;
        }
        tile = new SingleTile(map, computeTileRect(map));
        // Offsets use the decoded bitmap's actual size. With the 100x100 example in a 200x100 box
        // they are 50 and 0.
        offsetX = (width - map.getWidth()) / 2;
        offsetY = (height - map.getHeight()) / 2;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * The rect always sits at the origin; the bitmap's place comes only from offsetX and offsetY.
     */
    private Rect computeTileRect(Bitmap tile) {
        Rect rect = new Rect();
        rect.left = 0;
        rect.top = 0;
        rect.right = rect.left + tile.getWidth();
        rect.bottom = tile.getHeight();
        return rect;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (tile == null || tile.bitmap == null) {
            return;
        }
        canvas.drawBitmap(tile.bitmap,
                offsetX + tile.rect.left, offsetY + tile.rect.top, paint);
    }

    @Override
    public void setAlpha(int i) {
        if (paint != null) {
            paint.setAlpha(i);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        if (paint != null) {
            paint.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private class SingleTile {
        private Bitmap bitmap;
        private Rect rect;//图片位置

        SingleTile(Bitmap title, Rect rect) {
            this.bitmap = title;
            this.rect = rect;
        }
    }
}
