/*
 * Declares the callbacks a ScrollView passes to its owner when it scrolls, when a drag begins and
 * ends, and when deceleration begins and ends.
 */
package com.altero.pugpig.ui;

// Scroll events of a ScrollView2D, like UIScrollViewDelegate.
public interface ScrollViewDelegate
{
    void scrollViewDidScroll(ScrollView scrollView);

    void scrollViewWillBeginDragging(ScrollView scrollView);

    void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate);

    void scrollViewWillBeginDecelerating(ScrollView scrollView);

    void scrollViewDidEndDecelerating(ScrollView scrollView);
}
