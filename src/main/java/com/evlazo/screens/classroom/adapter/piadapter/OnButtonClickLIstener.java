/*
 * Callback given only an int id, so one listener can serve several buttons.
 */
package com.evlazo.screens.classroom.adapter.piadapter;

public interface OnButtonClickLIstener {
    void onButtonClick(int id);
}
