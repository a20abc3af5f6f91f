/*
 * Caches the views of one list row that holds a category heading, two article slots and a "show
 * more" label. The top and bottom slots reuse the same child view ids, so each slot's views are
 * looked up inside its own FrameLayout rather than across the whole row. Getters hand these views
 * to the binding code. hideBottomFrame and hideShowMore collapse the parts a row does not need.
 */
package com.evlazo.screens.resources.viewHolder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlazo.R;

public class AllArticlesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private View mainView;
    private TextView articlesTitleViewTop;
    private TextView articlesSummaryViewTop;
    private ImageView articlesIconViewTop;
    private LinearLayout articlesLayoutTop;
    private TextView publicationDateViewTop;
    private TextView viewCountViewTop;
    private TextView likeCountViewTop;
    private TextView articlesTitleViewBottom;
    private TextView articlesSummaryViewBottom;
    private ImageView articlesIconViewBottom;
    private LinearLayout articlesLayoutBottom;
    private TextView publicationDateViewBottom;
    private TextView viewCountViewBottom;
    private TextView likeCountViewBottom;
    private FrameLayout topFrame;
    private FrameLayout bottomFrame;
    private TextView articleCategoryHeading;
    private TextView showMore;

    /**
     * The frames must be found first, because the article views are searched within them; a layout
     * without top_frame or bottom_frame fails here with a NullPointerException.
     */
    public AllArticlesViewHolder(View itemView) {
        super(itemView);
        mainView = itemView;
        topFrame = (FrameLayout) itemView.findViewById(R.id.top_frame);
        bottomFrame = (FrameLayout) itemView.findViewById(R.id.bottom_frame);
        articleCategoryHeading = (TextView) itemView.findViewById(R.id.article_category_heading);
        // Searching within topFrame matters because R.id.article_title and its siblings also exist
        // in bottomFrame, and a lookup on itemView would return only the first match.
        articlesTitleViewTop = (TextView) topFrame.findViewById(R.id.article_title);
        articlesSummaryViewTop = (TextView) topFrame.findViewById(R.id.article_summary);
        articlesIconViewTop = (ImageView) topFrame.findViewById(R.id.article_image);
        articlesLayoutTop = (LinearLayout) topFrame.findViewById(R.id.article_layout_inside);
        publicationDateViewTop = (TextView) topFrame.findViewById(R.id.article_published_date);
        viewCountViewTop = (TextView) topFrame.findViewById(R.id.article_views);
        likeCountViewTop = (TextView) topFrame.findViewById(R.id.article_likes);

        // The same ids are resolved within bottomFrame to get the second slot's distinct view
        // instances.
        articlesTitleViewBottom = (TextView) bottomFrame.findViewById(R.id.article_title);
        articlesSummaryViewBottom = (TextView) bottomFrame.findViewById(R.id.article_summary);
        articlesIconViewBottom = (ImageView) bottomFrame.findViewById(R.id.article_image);
        articlesLayoutBottom = (LinearLayout) bottomFrame.findViewById(R.id.article_layout_inside);
        publicationDateViewBottom = (TextView) bottomFrame.findViewById(R.id.article_published_date);
        viewCountViewBottom = (TextView) bottomFrame.findViewById(R.id.article_views);
        likeCountViewBottom = (TextView) bottomFrame.findViewById(R.id.article_likes);
        // show_more and the category heading sit outside both frames, so they are looked up on the
        // whole item.
        showMore = (TextView) itemView.findViewById(R.id.show_more);

    }

    /**
     * The same view passed to the constructor, that is, the holder's itemView.
     */
    public View getMainView() {
        return mainView;
    }

    public TextView getArticlesTitleViewTop() {
        return articlesTitleViewTop;
    }

    public TextView getArticlesSummaryViewTop() {
        return articlesSummaryViewTop;
    }

    public ImageView getArticlesIconViewTop() {
        return articlesIconViewTop;
    }

    public LinearLayout getArticlesLayoutTop() {
        return articlesLayoutTop;
    }

    public TextView getPublicationDateViewTop() {
        return publicationDateViewTop;
    }

    public TextView getViewCountViewTop() {
        return viewCountViewTop;
    }

    public TextView getLikeCountViewTop() {
        return likeCountViewTop;
    }

    public TextView getArticlesTitleViewBottom() {
        return articlesTitleViewBottom;
    }

    public TextView getArticlesSummaryViewBottom() {
        return articlesSummaryViewBottom;
    }

    public ImageView getArticlesIconViewBottom() {
        return articlesIconViewBottom;
    }

    public LinearLayout getArticlesLayoutBottom() {
        return articlesLayoutBottom;
    }

    public TextView getPublicationDateViewBottom() {
        return publicationDateViewBottom;
    }

    public TextView getViewCountViewBottom() {
        return viewCountViewBottom;
    }

    public TextView getLikeCountViewBottom() {
        return likeCountViewBottom;
    }

    /**
     * The frames are exposed so callers can change slot visibility directly, for example to show
     * the bottom slot again.
     */
    public FrameLayout getTopFrame() {
        return topFrame;
    }

    public FrameLayout getBottomFrame() {
        return bottomFrame;
    }

    public TextView getArticleCategoryHeading() {
        return articleCategoryHeading;
    }

    public TextView getShowMore() {
        return showMore;
    }

    /**
     * The empty body runs no code, and the constructor never registers this holder as a click
     * listener on any view.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * GONE removes the slot from the layout; nothing in this class makes it visible again, so a
     * recycled holder keeps it hidden unless a caller resets it through getBottomFrame().
     */
    public void hideBottomFrame() {
        bottomFrame.setVisibility(View.GONE);
    }

    /**
     * Like hideBottomFrame, this is one-way within this class; getShowMore() is the way to make
     * the label visible again.
     */
    public void hideShowMore() {
        showMore.setVisibility(View.GONE);
    }
}
