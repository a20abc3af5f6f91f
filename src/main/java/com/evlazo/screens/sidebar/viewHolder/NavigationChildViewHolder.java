/*
 * Holds the views of one child row in the expandable sidebar list: the row itself, its label, its
 * icon and an expand icon. The constructor looks each one up by id once, and binding code then
 * reuses them through the getters. getInstance only calls the constructor. setExpandView replaces
 * the stored expand icon reference without changing the inflated layout.
 */
package com.evlazo.screens.sidebar.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.evlazo.R;

public class NavigationChildViewHolder extends ChildViewHolder {

    private TextView textView;
    private ImageView iconView;
    private ImageView expandView;
    private View mainView;

    public NavigationChildViewHolder(View itemView) {
        super(itemView);
        mainView = itemView;
        textView = (TextView) mainView.findViewById(R.id.item_name);
        iconView = (ImageView) mainView.findViewById(R.id.image_view);
        expandView = (ImageView) mainView.findViewById(R.id.expand_icon);
    }

    public static NavigationChildViewHolder getInstance(View itemView) {
        return new NavigationChildViewHolder(itemView);
    }

    public View getMainView() {
        return mainView;
    }

    public TextView getTextView() {
        return textView;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public ImageView getExpandView() {
        return expandView;
    }

    public void setExpandView(ImageView expandView) {
        this.expandView = expandView;
    }
}
