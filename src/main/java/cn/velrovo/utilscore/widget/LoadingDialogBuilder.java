/*
 * Builds a white, rounded-corner loading dialog with a progress bar and a message, and keeps one
 * shared instance for reuse. showLoading hands back that instance, or rebuilds it when its
 * activity has gone away. dismiss clears it, so the next showLoading builds a new one.
 * setDismissible and setMessage return this, so calls can be chained before show.
 */
package cn.velrovo.utilscore.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.velrovo.utilscore.R;
import cn.velrovo.utilscore.util.StringUtils;
import cn.velrovo.utilscore.util.ViewUtils;

public class LoadingDialogBuilder extends Dialog {

    private Context context;
    private TextView messageView;
    private ProgressBar progressBar;
    /**
     * Shared across all callers; it holds its own context until dismiss clears it.
     */
    private static LoadingDialogBuilder instance;

    private RoundRectDrawable background;
    private LinearLayout loadingView;

    public LoadingDialogBuilder(Context context) {
        super(context, R.style.loading_dialog);
        this.context = context;
        background = new RoundRectDrawable();

        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.util_core_loading_dialog);
        messageView = (TextView) findViewById(R.id.util_core_loading_message);
        progressBar = (ProgressBar) findViewById(R.id.util_core_loading_progressbar);
        loadingView = (LinearLayout) findViewById(R.id.util_core_loading_view);
        messageView.setPadding(15, 0, 0, 0);

        background.setColor(Color.WHITE);
        ViewUtils.setBackgroundCompat(loadingView, background);
    }

    /**
     * Returns the existing dialog whatever context is passed, unless the activity it was built
     * for is finishing or destroyed; then builds a new one. It does not show it. The caller calls
     * show.
     */
    public static LoadingDialogBuilder showLoading(Context context) {
        if (instance == null || isGone(instance.context)) {
            instance = new LoadingDialogBuilder(context);
        }
        return instance;
    }

    /**
     * A context that is not an activity never counts as gone, so an instance built from one is
     * reused until it is dismissed.
     */
    private static boolean isGone(Context context) {
        return context instanceof Activity
                && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Any dismissal, including the user cancelling, frees the shared slot.
        if (instance != null) {
            instance = null;
        }
    }

    public LoadingDialogBuilder setDismissible(boolean dismissible) {
        setCanceledOnTouchOutside(dismissible);
        setCancelable(dismissible);
        return this;
    }

    public LoadingDialogBuilder setMessage(String msg) {
        // An empty message keeps the current text, which a reused instance may carry over from an
        // earlier call.
        if (!StringUtils.isEmpty(msg)) {
            messageView.setText(msg);
        }
        return this;
    }
}
