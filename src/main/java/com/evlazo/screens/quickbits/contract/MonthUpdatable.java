package com.evlazo.screens.quickbits.contract;

/**
 * Receives the month to show each time it changes.
 */
public interface MonthUpdatable
{
    /**
     * @param currentMonth the month to show.
     */
    void updateMonth(int currentMonth);
}
