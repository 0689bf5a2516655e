/*
 * Builds a Drawable that lays out up to five local images as a grid inside a fixed width and
 * height, with the first row centred over the second when it holds fewer images. The constructor
 * calls initTiles, which picks rows and columns from the path count and reads each file's bounds
 * to size it. Each image is loaded through Glide, waiting on the result, and is paired with a
 * position from computeTileRect. draw paints every loaded tile at its position plus offsetX and
 * offsetY, which centre the grid by the first tile's size. The paint exists only after initTiles
 * has run.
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

import cn.velrovo.utilscore.util.DisplayUtils;

import com.bumptech.glide.request.FutureTarget;
import com.galdanor.miyin.base.MiYinGlide;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义实现的图片拼接Drawable，计算出绘制的布局，绘制在画板上
 */

public class ImageGridDrawable extends Drawable {

    /**
     * Created at the end of initTiles; setAlpha and setColorFilter write to it.
     */
    private Paint paint;
    /**
     * X轴方向的偏移量
     */
    private int offsetX;
    /**
     * Y轴方向的偏移量
     */
    private int offsetY;

    /**
     * Fixed display box; also reported as the intrinsic size.
     */
    private int width, height;
    private Context context;
    private List<String> paths;
    /**
     * Only images that loaded, in path order, each with its place in the grid.
     */
    private List<GridTile> tiles;

    /**
     * @param paths 图片路径
     * @param width 展示宽（固定值）
     * @param height 展示高（固定值）
     */
    ImageGridDrawable(Context context, List<String> paths, int width, int height) {
        this.paths = paths;
        this.width = width;
        this.height = height;
        this.context = context;

        if (paths.size() > 0) {
            initTiles();
        }
    }

    private void initTiles() {
        tiles = new ArrayList<>();
        int tileCount = paths.size();
        int row;
        int col;
        // Rows: fewer than 3 images take one row, 3 to 5 take two, 6 or more take three.
        if (tileCount < 3) {
            row = 1;
        } else if (tileCount < 6) {
            row = 2;
        } else {
            row = 3;
        }

        // Columns: 1 image takes one, 2-4 take two, 5 or more take three; the rects below cover
        // only counts 1 to 5.
        if (tileCount <= 4) {
            col = tileCount == 1 ? 1 : 2;
        } else {
            col = 3;
        }

        // The larger of rows and columns sets the tile size: when rows are at least the columns,
        // the tile width becomes width / num, otherwise the tile height becomes height / num.
        // Example: 4 images give 2x2, num 2, so with width 100 and a 400x200 file, scale = 400 /
        // 100 * 2 = 8, giving a 50x25 tile.
        int num = Math.max(row, col);
        BitmapFactory.Options options = new BitmapFactory.Options();
        for (int i = 0; i < tileCount; i++) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(paths.get(i), options);
            //得到压缩比例
            float scale = (num == row ? options.outWidth / (0f + width) : options.outHeight / (0f + height)) * num;
            //分块宽度
            int tileWidth = (int) (options.outWidth / scale);
            //分块宽度上限，若超过则再次压缩
            int max = DisplayUtils.dp2px(context, 28);
            // Growing scale by the same ratio that clamps the width to max also shrinks the
            // height, so the aspect ratio holds. Example: tileWidth 120 and max 84 multiply scale
            // by 120 / 84.
            if (tileWidth > max) {
                scale *= tileWidth / (0f + max);
            }

            // future.get below blocks the calling thread until Glide has decoded the bitmap at the
            // override size; an exception leaves map null.
            FutureTarget<Bitmap> future = MiYinGlide.with(context)
                    .asBitmap().autoClone().dontAnimate()
                    .override(tileWidth > max ? max : tileWidth, (int) (options.outHeight / scale))
                    .load(paths.get(i)).submit();
            Bitmap map = null;
            try {
                map = future.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // computeTileRect reads map's size, so a failed load is skipped here.
            if (map == null) {
                continue;
            }
            GridTile tile = new GridTile(map, computeTileRect(map, i));
            tiles.add(tile);
        }

        // Centres col by row cells of the first tile's size. Example: width 100, two columns of
        // 50px tiles give offsetX 0.
        if (!tiles.isEmpty()) {
            offsetX = (width - col * tiles.get(0).bitmap.getWidth()) / 2;
            offsetY = (height - row * tiles.get(0).bitmap.getHeight()) / 2;
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Places a tile by the total path count and its index, using this tile's own width and height.
     * For 3 and 5 images the top row starts half a tile in, so it sits centred over the full row
     * below. Example: 3 images with 50px tiles put position 0 at left 25, and position 2 at left
     * 50 on the second row. Counts outside 1 to 5 give an empty rect at the origin.
     */
    private Rect computeTileRect(Bitmap tile, int position) {
        int imageCount = paths.size();
        Rect rect = new Rect();
        // The switch uses paths.size(), not the loaded count, so a skipped image leaves its cell
        // empty and the rest keep their places.
        switch (imageCount) {
            case 1:
                rect.left = 0;
                rect.top = 0;
                rect.right = tile.getWidth();
                rect.bottom = tile.getHeight();
                break;
            case 2:
                rect.left = position * tile.getWidth();
                rect.top = 0;
                rect.right = rect.left + tile.getWidth();
                rect.bottom = tile.getHeight();
                break;
            case 3:
                if (position == 0) {
                    rect.left = tile.getWidth() / 2;
                    rect.top = 0;
                    rect.right = rect.left + tile.getWidth();
                    rect.bottom = tile.getHeight();
                } else {
                    rect.left = (position - 1) * tile.getWidth();
                    rect.top = tile.getHeight();
                    rect.right = rect.left + tile.getWidth();
                    rect.bottom = rect.top + tile.getHeight();
                }
                break;
            case 4:
                if (position < 2) {
                    rect.left = position * tile.getWidth();
                    rect.top = 0;
                    rect.right = rect.left + tile.getWidth();
                    rect.bottom = tile.getHeight();
                } else {
                    rect.left = (position - 2) * tile.getWidth();
                    rect.top = tile.getHeight();
                    rect.right = rect.left + tile.getWidth();
                    rect.bottom = rect.top + tile.getHeight();
                }
                break;
            case 5:
                if (position < 2) {
                    rect.left = tile.getWidth() / 2 + position * tile.getWidth();
                    rect.top = 0;
                    rect.right = rect.left + tile.getWidth();
                    rect.bottom = tile.getHeight();
                } else {
                    rect.left = (position - 2) * tile.getWidth();
                    rect.top = tile.getHeight();
                    rect.right = rect.left + tile.getWidth();
                    rect.bottom = rect.top + tile.getHeight();
                }
                break;
            default:
                break;
        }
        return rect;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Bitmaps are drawn at their own size; only the rect's top-left corner, shifted by the
        // offsets, places them.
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
        // Reported as translucent because the cells around the tiles are left undrawn.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Pairs a loaded bitmap with its place in the grid, relative to the grid's top-left corner.
     */
    private class GridTile {
        private Bitmap bitmap;
        private Rect rect;//图片位置

        GridTile(Bitmap title, Rect rect) {
            this.bitmap = title;
            this.rect = rect;
        }
    }
}
