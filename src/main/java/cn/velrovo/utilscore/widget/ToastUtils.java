/*
 * Shows a styled toast: a tinted rounded frame, an optional icon and white condensed text. The
 * warning, info, success and error helpers each pick an icon and a color, then pass them down
 * through showToast to buildToast. buildToast inflates the layout, tints it and then works with
 * one static Toast. That Toast, together with lastText and lastShowTime, decides whether the new
 * view is installed or the current toast is simply shown again. Every path needs UtilsCore to
 * supply a context.
 */
package cn.velrovo.utilscore.widget;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.velrovo.utilscore.R;
import cn.velrovo.utilscore.UtilsCore;
import cn.velrovo.utilscore.util.DisplayUtils;

public class ToastUtils {
    /**
     * The single Toast shared by every call. Once created it is reused, so a new message replaces
     * the content of the one on screen rather than queuing another toast.
     */
    private static Toast toast;
    /**
     * Text of the last message whose view was installed. It stays null after the very first toast,
     * so the second call always rebuilds the view, even for the same text.
     */
    private static String lastText = null;
    private static long lastShowTime = 0;
    @ColorInt
    private static final int textColor = Color.parseColor("#FFFFFF");
    @ColorInt
    private static final int errorColor = Color.parseColor("#D8524E");
    @ColorInt
    private static final int infoColor = Color.parseColor("#3278B5");
    @ColorInt
    private static final int successColor = Color.parseColor("#5BB75B");
    @ColorInt
    private static final int warningColor = Color.parseColor("#FB9B4D");
    @ColorInt
    private static final int defaultColor = Color.parseColor("#444344");

    /**
     * A duration of 0 equals Toast.LENGTH_SHORT, and there is no icon and the neutral dark grey
     * frame.
     */
    public static Toast showToast(@NonNull String message) {
        return showToast(message, 0, null);
    }

    public static Toast showToast(@NonNull String message, int duration, Drawable icon) {
        return showToast(message, icon, defaultColor, duration);
    }

    /**
     * Short duration with the warning icon. The info, success and error shortcuts follow the same
     * pattern with their own icon and color.
     */
    public static Toast showWarning(@NonNull String message) {
        return showWarning(message, 0, true);
    }

    public static Toast showWarning(@NonNull String message, int duration, boolean withIcon) {
        return showToast(message, withIcon ? loadIcon(R.drawable.util_core_warning) : null, warningColor, duration);
    }

    public static Toast showInfo(@NonNull String message) {
        return showInfo(message, 0, true);
    }

    public static Toast showInfo(@NonNull String message, int duration, boolean withIcon) {
        return showToast(message, withIcon ? loadIcon(R.drawable.util_core_info) : null, infoColor, duration);
    }

    public static Toast showSuccess(@NonNull String message) {
        return showSuccess(message, 0, true);
    }

    public static Toast showSuccess(@NonNull String message, int duration, boolean withIcon) {
        return showToast(message, withIcon ? loadIcon(R.drawable.util_core_success) : null, successColor, duration);
    }

    public static Toast showError(@NonNull String message) {
        return showError(message, 0, true);
    }

    public static Toast showError(@NonNull String message, int duration, boolean withIcon) {
        return showToast(message, withIcon ? loadIcon(R.drawable.util_core_error) : null, errorColor, duration);
    }

    public static Toast showToast(@NonNull String message, Drawable icon, @ColorInt int color, int duration) {
        return buildToast(message, icon, textColor, color, duration);
    }

    private static Drawable loadIcon(@DrawableRes int drawableResId) {
        return ContextCompat.getDrawable(UtilsCore.get().getContext(), drawableResId);
    }

    private static void setBackgroundCompat(@NonNull View view, Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            //View.setBackgroundDrawable(Drawable background) 在API中已弃用，当SDK>=16时，建议使用 View.setBackground(Drawable background)
            view.setBackgroundDrawable(background);
        }
    }

    /**
     * A fresh layout is always inflated here. It only reaches the screen when the toast is new or
     * the text differs from lastText.
     */
    public static Toast buildToast(@NonNull String message, Drawable iconDrawable, @ColorInt int textColor, @ColorInt int tintColor, int duration) {
        View toastLayout = LayoutInflater.from(UtilsCore.get().getContext()).
                inflate(R.layout.util_core_toast_view, null);

        // The height is fixed at 24 dp, converted to pixels by DisplayUtils, and the width wraps
        // the text.
        toastLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtils.dp2px(UtilsCore.get().getContext(), 24.0F)));

        ImageView toastIcon = (ImageView) toastLayout.findViewById(R.id.toast_icon);
        TextView toastTextView = (TextView) toastLayout.findViewById(R.id.toast_text);
        Drawable drawableFrame = loadIcon(R.drawable.util_core_toast_frame);

        // SRC_IN paints tintColor over the frame's opaque pixels and keeps its shape and alpha, so
        // one frame drawable serves every color.
        drawableFrame.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        setBackgroundCompat(toastLayout, drawableFrame);

        // GONE rather than INVISIBLE, so no empty icon slot is left beside the text.
        if (iconDrawable == null) {
            toastIcon.setVisibility(View.GONE);
        } else {
            // Set as a background, the icon is stretched to the ImageView's bounds.
            setBackgroundCompat(toastIcon, iconDrawable);
        }

        toastTextView.setTextColor(textColor);
        toastTextView.setText(message);

        // set typeface
        toastTextView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        if (toast == null) {
            toast = new Toast(UtilsCore.get().getContext());
            toast.setView(toastLayout);
            toast.setDuration(duration);
            toast.show();
            lastShowTime = System.currentTimeMillis();
        } else {
            // For the same text, the existing view is shown again and this freshly built layout is
            // dropped. A new color, icon or duration for repeated text therefore has no effect.
            if (message.equals(lastText)) {//与上次相同的文本
                // This is true unless the call lands in the same millisecond as the recorded last
                // show.
                if (System.currentTimeMillis() - lastShowTime > 0) {
                    toast.show();
                }
            } else {
                lastText = message;
                toast.setView(toastLayout);
                toast.setDuration(duration);
                toast.show();
            }
        }
        lastShowTime = System.currentTimeMillis();
        return toast;
    }
}
