/*
 * Hides the soft keyboard through InputMethodManager, using the window token of the given view. A
 * null context falls back to the view's own context.
 */
package cn.velrovo.utilscore.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    /**
     * Hides the soft keyboard shown for the window that holds view.
     */
    public static void hideSoftInput(View view, Context context) {
        if (view == null) {
            return;
        }
        Context ctx = context == null ? view.getContext() : context;
        InputMethodManager manager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Flags 0 hide the keyboard whether it was shown explicitly or implicitly.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
