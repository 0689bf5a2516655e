/*
 * Animates a floating view in step with the banner it depends on as the banner is translated up.
 * The banner is found by its id in layoutDependsOn and held weakly. Each time it moves, a ratio
 * taken from its translation drives linear blends of the child's vertical offset, background color
 * and side margins between collapsed and initial values from resources.
 */
package com.galdanor.miyin.home.widget;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import com.galdanor.miyin.R;

import java.lang.ref.WeakReference;

public class HeaderFloatBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * Filled only by layoutDependsOn, which must match before onDependentViewChanged reads
     * resources through it.
     */
    private WeakReference<View> bannerRef;
    private ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    public HeaderFloatBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (dependency != null && dependency.getId() == R.id.banner) {
            bannerRef = new WeakReference<>(dependency);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Example for the ratio below: banner height 600, collapsed header height 200 and
        // translationY -200 give 1 - 200/400 = 0.5.
        Resources res = getBanner().getResources();
        // 1 while the banner is fully expanded, 0 once it is collapsed
        float ratio = 1 - Math.abs(dependency.getTranslationY() / (dependency.getHeight() - res.getDimension(R.dimen.collapsed_header_height)));

        // change float view's Y position
        float collapsedY = res.getDimension(R.dimen.collapsed_float_offset_y);
        float initY = res.getDimension(R.dimen.init_float_offset_y);
        float currentY = collapsedY + (initY - collapsedY) * ratio;
        child.setTranslationY(currentY);

        // change float view's color
        int collapsedColor = res.getColor(R.color.colorCollapsedFloatBackground);
        int initColor = res.getColor(R.color.colorInitFloatBackground);
        // ArgbEvaluator blends from its first color to its second, so ratio 0 yields the collapsed
        // color and 1 yields the initial color.
        int currentColor = (int) colorEvaluator.evaluate(ratio, collapsedColor, initColor);
        child.setBackgroundColor(currentColor);

        // change float view's margin
        float collapsedMargin = res.getDimension(R.dimen.collapsed_float_margin);
        float initMargin = res.getDimension(R.dimen.init_float_margin);
        int currentMargin = (int) (collapsedMargin + (initMargin - collapsedMargin) * ratio);

        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        lp.setMargins(currentMargin, 0, currentMargin, 0);

        // Setting the mutated params again requests a new layout so the margins take effect.
        child.setLayoutParams(lp);

        return true;
    }

    private View getBanner() {
        return bannerRef.get();
    }
}
