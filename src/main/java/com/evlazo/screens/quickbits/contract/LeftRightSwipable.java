/*
 * Declares two no-argument callbacks, one for each horizontal swipe direction.
 */
package com.evlazo.screens.quickbits.contract;

public interface LeftRightSwipable
{
    void onLeftToRightSwipe();

    void onRightToLeftSwipe();
}
