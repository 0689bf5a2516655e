// Stand-in for Matisse (com.zhihu.matisse), not served here: an image picker activity.
// The settings of one pick; forResult picks as Matisse describes.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.zhihu.matisse.engine.ImageEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class SelectionCreator {
    private final Matisse matisse;
    private final Set<MimeType> mimeTypes;
    private final boolean mediaTypeExclusive;
    /**
     * Apart from maxSelectable and the asked types, these settings are stored but never read here.
     * The library applies them to its picker's counting, grid, orientation, thumbnails and image
     * loading.
     */
    private boolean countable;
    private int maxSelectable = 1;
    private int gridExpectedSize;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private float thumbnailScale = 0.5f;
    private ImageEngine imageEngine;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        this.matisse = matisse;
        this.mimeTypes = mimeTypes;
        this.mediaTypeExclusive = mediaTypeExclusive;
    }

    public SelectionCreator countable(boolean countable) {
        this.countable = countable;
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        // A value below 1 is simply kept here. The library throws IllegalArgumentException for it.
        this.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator gridExpectedSize(int size) {
        this.gridExpectedSize = size;
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        this.thumbnailScale = scale;
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        this.imageEngine = imageEngine;
        return this;
    }

    /**
     * Picks (see Matisse): with test files chosen, the fragment's onActivityResult gets them on the main
     * Looper (RESULT_OK), or RESULT_CANCELED when none is of an asked type.
     */
    public void forResult(final int requestCode) {
        final Fragment fragment = matisse.getFragment();
        List<String> chosen = Matisse.testPickedPaths();
        if (fragment == null || chosen == null) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : chosen) {
            if (paths.size() < maxSelectable && path != null && isAsked(path)) {
                paths.add(path);
                uris.add(Uri.fromFile(new File(path)));
            }
        }
        // None of the files is of an asked type: nothing to pick, the picker is left.
        final int resultCode = paths.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        final Intent data = paths.isEmpty() ? null : new Intent();
        if (data != null) {
            data.putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, uris);
            data.putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fragment.isAdded()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    private boolean isAsked(String path) {
        for (MimeType type : mimeTypes) {
            if (type.matches(path)) {
                return true;
            }
        }
        return false;
    }
}
