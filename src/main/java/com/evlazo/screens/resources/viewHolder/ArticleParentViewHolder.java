/*
 * Caches the category heading and top divider for a parent row in the expandable list library.
 * Because isExpanded always returns true, the library treats every parent as open, and the empty
 * onClick means clicks on the heading run no code of this class.
 */
package com.evlazo.screens.resources.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.evlazo.R;

public class ArticleParentViewHolder extends ParentViewHolder {

    private TextView articleHeadingView;
    private ImageView imageView;


    public ArticleParentViewHolder(View view) {
        super(view);
        articleHeadingView = (TextView) view.findViewById(R.id.article_category_heading);
        imageView= (ImageView) view.findViewById(R.id.top_divider_line);
    }

    public TextView getArticleHeadingView() {
        return articleHeadingView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Hard-coded true, whatever state the library tracks for this row.
     */
    @Override
    public boolean isExpanded(){
        return true;
    }
}
