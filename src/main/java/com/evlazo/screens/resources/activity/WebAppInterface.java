package com.evlazo.screens.resources.activity;

import android.app.Activity;
import android.content.Context;

/**
 * The JavaScript interface of the article page: made with the context of the screen that shows
 * the page, which also sets itself as the interface's activity.
 */
public class WebAppInterface {

    private Context context;
    private Activity interfaceActivity;

    public WebAppInterface(Context context) {
        this.context = context;
    }

    public void setInterfaceActivity(Activity interfaceActivity) {
        this.interfaceActivity = interfaceActivity;
    }
}
