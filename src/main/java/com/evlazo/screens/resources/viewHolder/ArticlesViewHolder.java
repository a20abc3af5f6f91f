/*
 * Caches the views of a single article row for a RecyclerView adapter: title, summary, image,
 * divider, inner layout, publication date, view count and like count. The constructor resolves
 * each one from the item view, and getters expose them for binding. The layout id used here is
 * R.id.article_layout, not the article_layout_inside id searched for by the two-slot row holder.
 */
package com.evlazo.screens.resources.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlazo.R;

public class ArticlesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private View mainView;
    private ImageView dividerImage;
    private TextView articlesTitleView;
    private TextView articlesSummaryView;
    private ImageView articlesIconView;
    private LinearLayout articlesLayout;
    private TextView publicationDateView;
    private TextView viewCountView;
    private TextView likeCountView;

    /**
     * All lookups are made on the whole item view; an id missing from the inflated layout leaves
     * that field null, and its getter then returns null.
     */
    public ArticlesViewHolder(View itemView) {
        super(itemView);
        mainView = itemView;
        articlesTitleView = (TextView) itemView.findViewById(R.id.article_title);
        articlesSummaryView = (TextView) itemView.findViewById(R.id.article_summary);
        articlesIconView = (ImageView) itemView.findViewById(R.id.article_image);
        dividerImage = (ImageView) itemView.findViewById(R.id.divider_line);
        articlesLayout = (LinearLayout) itemView.findViewById(R.id.article_layout);
        publicationDateView = (TextView) itemView.findViewById(R.id.article_published_date);
        viewCountView = (TextView) itemView.findViewById(R.id.article_views);
        likeCountView = (TextView) itemView.findViewById(R.id.article_likes);
    }

    public View getMainView() {
        return mainView;
    }

    public TextView getArticlesTitleView() {
        return articlesTitleView;
    }

    public TextView getArticlesSummaryView() {
        return articlesSummaryView;
    }

    public ImageView getArticlesIconView() {
        return articlesIconView;
    }

    /**
     * Exposed so the binding code can show or hide the divider per position.
     */
    public ImageView getDividerImage() {
        return dividerImage;
    }

    public LinearLayout getArticlesLayout() {
        return articlesLayout;
    }

    public TextView getPublicationDateView() {
        return publicationDateView;
    }

    public TextView getViewCountView() {
        return viewCountView;
    }

    public TextView getLikeCountView() {
        return likeCountView;
    }

    /**
     * Empty, and the constructor does not register this holder as a listener, so clicks must be
     * wired up by the caller.
     */
    @Override
    public void onClick(View v) {

    }
}
