/*
 * Supplies a tab navigator with one colored title view per string in titles and one line
 * indicator. getCount gives the tab total, getTitleView builds the view for one index and
 * createIndicator builds the indicator. Tapping a title passes that title's index to the
 * OnTabClickListener if one has been set.
 */
package com.galdanor.miyin.user.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.velrovo.utilscore.util.DisplayUtils;

import com.galdanor.miyin.R;
import com.galdanor.miyin.user.widget.ColorTitleView;
import com.galdanor.miyin.user.widget.IndicatorView;
import com.galdanor.miyin.user.widget.LineIndicator;
import com.galdanor.miyin.user.widget.NavigatorAdapter;
import com.galdanor.miyin.user.widget.TitleView;

import java.util.List;

public class IndicatorTabAdapter extends NavigatorAdapter {

    private Context context;
    private List<String> titles;
    private int bottomMargin;
    private OnTabClickListener listener;

    public IndicatorTabAdapter(Context context, List<String> titles, int bottomMargin) {
        this.context = context;
        this.titles = titles;
        this.bottomMargin = bottomMargin;
    }

    @Override
    public int getCount() {
        // A null list counts as zero tabs instead of throwing.
        return titles == null ? 0 : titles.size();
    }

    @Override
    public TitleView getTitleView(Context context, int index) {
        ColorTitleView titleView = new ColorTitleView(context);
        // Both colors are resolved with the context stored by the constructor, not the context
        // passed to this method.
        titleView.setNormalColor(ContextCompat.getColor(this.context, R.color.color_000000));
        titleView.setSelectedColor(ContextCompat.getColor(this.context, R.color.color_8F3DFF));
        titleView.setTextSize(14);
        titleView.setText(titles.get(index));
        // The lambda captures index, so each title reports its own position when tapped.
        titleView.setOnClickListener(v -> onItemClicked(index, v));
        return titleView;
    }

    private void onItemClicked(int index, View v) {
        // Taps that arrive before setOnItemClickListener, or after it was given null, are dropped.
        if (listener!=null){
            listener.onTabSelected(index);
        }
    }

    @Override
    public IndicatorView createIndicator(Context context) {
        LineIndicator indicator = new LineIndicator(context);
        indicator.setMode(2);
        // Sizes are given in dp and converted to pixels: the line is 3 dp high with a 2 dp corner
        // radius and 80 dp wide.
        indicator.setLineHeight(DisplayUtils.dp2px(this.context,3));
        indicator.setRoundRadius(DisplayUtils.dp2px(this.context,2));
        indicator.setLineWidth(DisplayUtils.dp2px(this.context,80));
        indicator.setColors(Color.parseColor("#4939E1"), Color.parseColor("#E761FD"));

        // Fills the parent in both directions; bottomMargin from the constructor is applied as a
        // pixel margin under the indicator.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.bottomMargin = bottomMargin;
        indicator.setLayoutParams(layoutParams);

        return indicator;
    }

    /**
     * Replaces any earlier listener, since only one is held.
     */
    public void setOnItemClickListener(OnTabClickListener listener) {
        this.listener = listener;
    }

    public interface OnTabClickListener {
        void onTabSelected(int index);
    }
}
