/*
 * Caches the views of one article row used as a child item in the expandable list library. The
 * constructor resolves the title, summary, date, view count, like count, image, "show more" label
 * and divider from the row view. Getters expose them to the binding code.
 */
package com.evlazo.screens.resources.viewHolder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.evlazo.R;

public class ArticleChildViewHolder extends ChildViewHolder {

    private TextView articleTitleView;
    private TextView articleSummaryView;
    private TextView articlePublishedDateView;
    private TextView articleViewCountView;
    private TextView articleLikeCountView;
    private ImageView articleImageView;
    private View view;
    private TextView seeMoreText;
    private ImageView dividerLine;

    /**
     * Every lookup is made on the whole row view; an id missing from the layout leaves that field
     * null.
     */
    public ArticleChildViewHolder(View view) {
        super(view);
        this.view = view;
        articleTitleView = (TextView) view.findViewById(R.id.article_title);
        articleSummaryView = (TextView) view.findViewById(R.id.article_summary);
        articlePublishedDateView = (TextView) view.findViewById(R.id.article_published_date);
        articleViewCountView = (TextView) view.findViewById(R.id.article_views);
        articleLikeCountView = (TextView) view.findViewById(R.id.article_likes);
        articleImageView = (ImageView) view.findViewById(R.id.article_image);
        // Bound from R.id.show_more; callers can use this label to offer more articles from the
        // row.
        seeMoreText = (TextView) view.findViewById(R.id.show_more);
        dividerLine = (ImageView) view.findViewById(R.id.divider_line);
    }

    /**
     * The same view passed to the constructor.
     */
    public View getView() {
        return view;
    }

    public TextView getSeeMoreText() {
        return seeMoreText;
    }

    public TextView getArticleTitleView() {
        return articleTitleView;
    }

    public TextView getArticleSummaryView() {
        return articleSummaryView;
    }

    public TextView getArticlePublishedDateView() {
        return articlePublishedDateView;
    }

    public TextView getArticleViewCountView() {
        return articleViewCountView;
    }

    public TextView getArticleLikeCountView() {
        return articleLikeCountView;
    }

    public ImageView getArticleImageView() {
        return articleImageView;
    }

    public ImageView getDividerLine() {
        return dividerLine;
    }

    /**
     * Only replaces the cached reference; the view tree is unchanged, so later getDividerLine
     * calls return the supplied view rather than the one inflated in the row.
     */
    public void setDividerLine(ImageView dividerLine) {
        this.dividerLine = dividerLine;
    }
}
