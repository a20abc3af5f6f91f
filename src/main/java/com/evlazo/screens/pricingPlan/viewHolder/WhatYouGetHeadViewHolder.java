/*
 * Wraps the single LinearLayout found under R.id.linear_layout in a header view; only getInstance
 * can create one, and the header view itself is not kept.
 */
package com.evlazo.screens.pricingPlan.viewHolder;

import android.view.View;
import android.widget.LinearLayout;

import com.evlazo.R;

public class WhatYouGetHeadViewHolder {

    private LinearLayout linearLayout;

    public LinearLayout getLinearLayout() {
        return linearLayout;
    }

    private WhatYouGetHeadViewHolder(View view) {
        linearLayout = (LinearLayout) view.findViewById(R.id.linear_layout);
    }

    public static WhatYouGetHeadViewHolder getInstance(View view) {
        WhatYouGetHeadViewHolder whatYouGetHeadViewHolder = new WhatYouGetHeadViewHolder(view);
        return whatYouGetHeadViewHolder;
    }

}
