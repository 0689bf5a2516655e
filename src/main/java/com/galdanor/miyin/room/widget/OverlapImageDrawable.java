/*
 * Builds a Drawable that draws two or more images in one horizontal row, each overlapping the one
 * before it, centred in a fixed box. initTiles sizes every image from the first file's bounds and
 * picks how far apart the left edges sit. It then loads each image through Glide, waiting on the
 * result, and places it with computeTileRect. draw paints the tiles in order, so each later image
 * covers part of the earlier one.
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

import cn.velrovo.utilscore.util.CollectionUtils;
import cn.velrovo.utilscore.util.DisplayUtils;

import com.bumptech.glide.request.FutureTarget;
import com.galdanor.miyin.base.MiYinGlide;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义实现的图片重叠Drawable，计算出绘制的布局，绘制在画板上
 *
 */
public class OverlapImageDrawable extends Drawable {

    /**
     * Created up front, so setAlpha and setColorFilter work even when no tiles were built.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * X轴方向的偏移量
     */
    private int offsetX;
    /**
     * Y轴方向的偏移量
     */
    private int offsetY;

    /**
     * Gap between consecutive left edges as a fraction of a tile's width: 0.5 by default, smaller
     * when the row would not fit.
     */
    private float overlapRatio;

    private int width, height;
    private Context context;
    private List<String> paths;
    private List<OverlapTile> tiles;

    /**
     * @param paths 图片路径
     * @param width 展示宽（固定值）
     * @param height 展示高（固定值）
     */
    OverlapImageDrawable(Context context, List<String> paths, int width, int height) {
        this.paths = paths;
        this.width = width;
        this.height = height;
        this.context = context;

        // Needs at least two paths; with fewer, tiles stay null, and draw returns on the
        // null list.
        if (paths.size() > 1) {
            initTiles();
        }
    }

    private void initTiles() {
        tiles = new ArrayList<>();
        int count = paths.size();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the first file's bounds are read; every image is loaded at the size derived from
        // it.
        BitmapFactory.decodeFile(paths.get(0), options);
        //计算图片适配后的宽高
        int w, h;
        int max = DisplayUtils.dp2px(context, 35);
        // Height is capped at 35dp and width follows the first image's aspect ratio. Example: a
        // 100x200 file with max 105 gives h 105 and w 52.
        h = options.outHeight < max ? options.outHeight : max;
        w = (int) (h / (0f + options.outHeight) * options.outWidth);//按比例
        overlapRatio = 0.5f;
        // row is count / 2 rounded half up, used as a tile-count estimate of the strip's width at
        // the default overlap.
        int row = (int) ((count / 2f) + 0.5f);
        if (row * w > width) {
            // The ratio makes the last tile end at width. (width - w) / (count - 1) is an integer
            // division, done before the float conversion. Example: width 200, w 60 and 8 images
            // give row 4; 240 > 200, so 140 / 7 = 20, and the ratio is 20 / 60 ≈ 0.33.
            overlapRatio = (0f + (width - w) / (count - 1)) / w;
        }
        for (int i = 0; i < count; i++) {
            FutureTarget<Bitmap> future = MiYinGlide.with(context)
                    .asBitmap().autoClone().dontAnimate()
                    .override(w, h)
                    .load(paths.get(i)).submit();
            Bitmap map = null;
            try {
                map = future.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (map == null) {
                continue;
            }
            OverlapTile tile = new OverlapTile(map, computeTileRect(map, i));
            tiles.add(tile);
        }

        // Centres a strip w * (ratio * (count - 1) + 1) wide, counted over all paths even if some
        // failed to load. Example: w 60, ratio 0.5 and 4 images give 150, so offsetX is 25 in a
        // 200px box.
        offsetX = (int) ((width - w * (overlapRatio * (count - 1) + 1)) / 2);
        offsetY = (height - h) / 2;
    }

    private Rect computeTileRect(Bitmap tile, int position) {
        Rect rect = new Rect();
        // Left edge is index * ratio * tile width, truncated to int, so a skipped image leaves its
        // slot empty.
        rect.left = (int) (position * overlapRatio * tile.getWidth());
        rect.top = 0;
        rect.right = rect.left + tile.getWidth();
        rect.bottom = tile.getHeight();
        return rect;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (CollectionUtils.isEmpty(tiles)) {
            return;
        }
        // Drawing in index order puts the rightmost image on top.
        for (int i = 0; i < tiles.size(); i++) {
            canvas.drawBitmap(tiles.get(i).bitmap,
                    offsetX + tiles.get(i).rect.left, offsetY + tiles.get(i).rect.top, paint);
        }
    }

    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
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
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private class OverlapTile {
        private Bitmap bitmap;
        private Rect rect;//图片位置

        OverlapTile(Bitmap title, Rect rect) {
            this.bitmap = title;
            this.rect = rect;
        }
    }
}
