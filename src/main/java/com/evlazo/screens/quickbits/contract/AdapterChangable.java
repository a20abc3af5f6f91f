/*
 * Declares a single callback taking a position, plus two integer codes, 0 and 1.
 */
package com.evlazo.screens.quickbits.contract;

public interface AdapterChangable
{
    int BIT_ADAPTER = 0;
    int QUESTION_ADPATER = 1;

    void changeThePagerAdapter(int position);
}
