package com.galdanor.miyin.user.widget;

/**
 * One tab title of a {@link CommonNavigator}. The navigator tells each title how selected it is
 * while the pager scrolls.
 */
public interface TitleView {

    /**
     * @param index            the title's position
     * @param selectedFraction 1 when the title's page is fully shown, 0 when it is off screen
     */
    void onSelectionChanged(int index, float selectedFraction);
}
