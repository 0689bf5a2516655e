// Stand-in for Matisse (com.zhihu.matisse), not served here: an image picker activity. No picker is
// shown: forResult picks nothing and the caller gets no result, unless a test's own call to the
// test-only setTestPickedPaths has chosen files; then the fragment's onActivityResult gets RESULT_OK
// with them (those of the asked types, at most maxSelectable; RESULT_CANCELED if none is), read back
// with obtainPathResult / obtainResult.
package com.zhihu.matisse;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class Matisse {
    static final String EXTRA_RESULT_SELECTION = "extra_result_selection";
    static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";

    private static List<String> testPickedPaths;

    private final WeakReference<Fragment> fragment;

    private Matisse(Fragment fragment) {
        this.fragment = new WeakReference<>(fragment);
    }

    public static Matisse from(Fragment fragment) {
        return new Matisse(fragment);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        return new SelectionCreator(this, mimeTypes, mediaTypeExclusive);
    }

    /** The picked files' Uris in a result Intent (empty for none). */
    public static List<Uri> obtainResult(Intent data) {
        // A null Intent or a missing extra gives an empty list here, in this method and in
        // obtainPathResult. The library reads the extra directly, so it throws on a null Intent
        // and returns null when the extra is absent.
        List<Uri> uris = data == null ? null : data.<Uri>getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
        return uris != null ? uris : new ArrayList<>();
    }

    /** The picked files' paths in a result Intent (empty for none). */
    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = data == null ? null : data.getStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH);
        return paths != null ? paths : new ArrayList<>();
    }

    /**
     * TEST ONLY: the files every later forResult picks, until set to null. Nothing in the app calls it.
     */
    public static synchronized void setTestPickedPaths(List<String> paths) {
        testPickedPaths = paths == null ? null : Collections.unmodifiableList(new ArrayList<>(paths));
    }

    static synchronized List<String> testPickedPaths() {
        return testPickedPaths;
    }

    Fragment getFragment() {
        return fragment.get();
    }
}
