/*
 * Lets a caller get a support Toolbar from any implementing class.
 */
package com.evlazo.screens.pricingPlan;

import android.support.v7.widget.Toolbar;

public interface ToolBarInfo {
    Toolbar getToolbar();
}
