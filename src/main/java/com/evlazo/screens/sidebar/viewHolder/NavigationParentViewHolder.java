/*
 * Holds a parent row of the expandable sidebar list and exposes its divider image. isExpanded
 * always reports true, and onClick is overridden with an empty body, so this holder takes no
 * action when it is tapped.
 */
package com.evlazo.screens.sidebar.viewHolder;

import android.view.View;
import android.widget.ImageView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.evlazo.R;

public class NavigationParentViewHolder extends ParentViewHolder {

    private ImageView imageView;

    public NavigationParentViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.divider_line);
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public boolean isExpanded() {
        return true;
    }

    @Override
    public void onClick(View v) {

    }
}
