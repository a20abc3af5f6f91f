/*
 * Holds a category row in the expandable list and keeps its arrow icon in step with expansion. The
 * category name view gets the regular font once, at construction. On each click the icon is chosen
 * from the state before the toggle, and then the library's onClick performs the expand or
 * collapse.
 */
package com.evlazo.screens.exam.viewHolder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.evlazo.R;
import com.evlazo.utils.Constants;

public class ExamParentViewHolder extends ParentViewHolder {

    private TextView examCategoryName;
    private Context context;
    private View view;

    public ExamParentViewHolder(View itemView, Context context) {
        super(itemView);
        this.view = itemView;
        this.context = context;
        this.examCategoryName = (TextView) itemView.findViewById(R.id.exam_category_name);
        this.examCategoryName.setTypeface(Constants.FONT_FACTORY.getFont("fontRegular"));
    }

    public TextView getExamCategoryName() {
        return examCategoryName;
    }

    public View getView() {
        return view;
    }

    @Override
    public void onClick(View v) {
        Drawable img;
        // isExpanded still reports the old state here. An expanded row is about to collapse, so it
        // gets the down arrow; a collapsed row gets the up arrow.
        if (isExpanded()) {
            img = ContextCompat.getDrawable(context, R.mipmap.ic_keyboard_arrow_down_black_24dp);
        } else {
            img = ContextCompat.getDrawable(context, R.mipmap.ic_keyboard_arrow_up_black_24dp);
        }

        // The icon goes in the end slot, after the category name.
        examCategoryName.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);

        // Calling super last lets the library toggle the row after the icon has been set.
        super.onClick(v);
    }
}
