package com.evlazo.screens.quickbits.contract;

/**
 * Receives the day to show each time it changes.
 */
public interface DayUpdatable
{
    /**
     * @param currentDay the day to show.
     */
    void updateDay(int currentDay);
}
