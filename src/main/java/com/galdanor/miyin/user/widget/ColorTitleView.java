/*
 * A centred single-line title whose text colour is blended between a normal and a selected colour
 * by the fraction its navigator passes in.
 */
package com.galdanor.miyin.user.widget;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;

/**
 * A text title whose colour goes from the normal to the selected colour as its page comes in.
 */
public class ColorTitleView extends AppCompatTextView implements TitleView {

    private static final ArgbEvaluator EVALUATOR = new ArgbEvaluator();

    private int normalColor;
    private int selectedColor;

    public ColorTitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setSingleLine();
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        // Applied at once, so the title shows its normal colour before any scroll.
        setTextColor(normalColor);
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    @Override
    public void onSelectionChanged(int index, float selectedFraction) {
        // Fraction 0 gives the normal colour and 1 the selected one; 0.5 gives a colour halfway
        // between them in each channel.
        setTextColor((Integer) EVALUATOR.evaluate(selectedFraction, normalColor, selectedColor));
    }
}
