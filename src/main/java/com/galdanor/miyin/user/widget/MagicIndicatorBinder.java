/*
 * Registers a page change listener on a ViewPager that forwards the page, offset and selection to
 * a MagicIndicator.
 */
package com.galdanor.miyin.user.widget;

import android.support.v4.view.ViewPager;

/**
 * Makes a {@link MagicIndicator} follow a pager's swipes and page changes.
 */
public final class MagicIndicatorBinder {

    private MagicIndicatorBinder() {
    }

    public static void bind(final MagicIndicator indicator, ViewPager viewPager) {
        // Each call adds one more listener and none is ever removed; pixel offsets and scroll
        // state changes are ignored.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.onPageScrolled(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                indicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
}
