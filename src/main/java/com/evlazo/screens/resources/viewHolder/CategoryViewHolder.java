/*
 * Caches a category row's name and count text views and the row view itself for a RecyclerView
 * adapter. onClick is empty and is never registered in the constructor.
 */
package com.evlazo.screens.resources.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlazo.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private View mainView;
    private TextView categoryName;
    private TextView categoryCount;

    public CategoryViewHolder(View itemView) {
        super(itemView);
        mainView = itemView;
        categoryName = (TextView) itemView.findViewById(R.id.category_name);
        categoryCount = (TextView) itemView.findViewById(R.id.category_count);
    }

    public View getMainView() {
        return mainView;
    }

    public TextView getCategoryName() {
        return categoryName;
    }

    public TextView getCategoryCount() {
        return categoryCount;
    }

    @Override
    public void onClick(View v) {

    }
}
