/*
 * Binds one card per article category in a RecyclerView, showing up to two of the category's
 * articles in a top and a bottom slot under the category heading. onBindViewHolder fills each
 * slot's text, date and thumbnail and makes each slot open the article detail screen. When a
 * category has more than two articles, it also wires a "show more" link to that category's full
 * list screen. Thumbnails load asynchronously through setArticleImage, which uses the view's tag
 * to drop responses that arrive after the view has been rebound. The activity passed to the
 * constructor launches every screen.
 */
package com.evlazo.screens.resources.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlazo.R;
import com.evlazo.models.Image;
import com.evlazo.models.resources.Article;
import com.evlazo.models.resources.ArticleCategory;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ImageResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.resources.activity.ArticlesActivity;
import com.evlazo.screens.resources.activity.ArticlesDetailedActivity;
import com.evlazo.screens.resources.viewHolder.AllArticlesViewHolder;
import com.evlazo.utils.DateTimeUtil;

import java.util.List;

public class AllArticlesListAdapter extends RecyclerView.Adapter<AllArticlesViewHolder>
        implements View.OnClickListener {

    /**
     * Launches the detail and list screens, and serves as the Context for image requests.
     */
    private Activity activity;
    /**
     * Backing list with one entry per card, held by reference, so the adapter shows later changes
     * to it only after the caller notifies the adapter.
     */
    private List<ArticleCategory> articleCategoryList;
    private LayoutInflater layoutInflater;

    public AllArticlesListAdapter(FragmentActivity activity, List<ArticleCategory> articles) {
        this.activity = activity;
        this.articleCategoryList = articles;
        if (null != this.activity) {
            this.layoutInflater = LayoutInflater.from(this.activity);
        }
    }

    @Override
    public AllArticlesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context, so creating rows does not depend on the activity
        // passed to the constructor.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_all_articles, parent, false);
        return new AllArticlesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AllArticlesViewHolder holder, int position) {
        // Each category must hold at least one article, because index 0 is read without a size
        // check and an empty list throws IndexOutOfBoundsException.
        final ArticleCategory articleCategory = articleCategoryList.get(position);
        final List<Article> articleList = articleCategory.getArticles();

        holder.getArticlesTitleViewTop().setText(articleList.get(0).getTitle());
        holder.getArticlesSummaryViewTop().setText(articleList.get(0).getSummary());

        // Like and view counts come from the article's stats object, which must be non-null for
        // the card to bind.
        String likeCount = Integer.toString(articleList.get(0).getArticleStat().getLikeCount());
        holder.getLikeCountViewTop().setText(likeCount);

        String viewCount = Integer.toString(articleList.get(0).getArticleStat().getViewCount());
        holder.getViewCountViewTop().setText(viewCount + " Views");

        if (!TextUtils.isEmpty("" + articleList.get(0).getPublishedDate())) {
            holder.getPublicationDateViewTop()
                    .setText(
                            DateTimeUtil.getPublicationDateFromEpochSeconds(
                                    articleList
                                            .get(0)
                                            .getPublishedDate()));
        }
        // Starts the thumbnail load for the top slot; the bitmap is applied later, and only if the
        // view still carries this URL as its tag.
        setArticleImage(holder.getArticlesIconViewTop(), articleList.get(0).getImages());
        // Each bind replaces the listener, so a recycled card opens the article it currently shows
        // in its top slot rather than the one from an earlier bind.
        holder.getArticlesLayoutTop().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ArticlesDetailedActivity.class);
                // The detail screen receives the URL and the article id as strings, and
                // "article_from_category_page" set to false.
                intent.putExtra("article_url", articleList.get(0).getUri().toString());
                intent.putExtra("article_id", String.valueOf(articleList.get(0).getId()));
                intent.putExtra("article_from_category_page", false);
                activity.startActivity(intent);

            }
        });
        // The bottom slot is filled only when there is a second article; otherwise its views keep
        // what a previous bind left, and the visibility logic below hides them.
        if (articleList.size() > 1) {
            holder.getArticlesTitleViewBottom().setText(articleList.get(1).getTitle());
            holder.getArticlesSummaryViewBottom().setText(articleList.get(1).getSummary());

            likeCount = Integer.toString(
                    articleList.get(1).getArticleStat().getLikeCount());
            holder.getLikeCountViewBottom().setText(likeCount);

            viewCount = Integer.toString(
                    articleList.get(1).getArticleStat().getViewCount());
            holder.getViewCountViewBottom().setText(viewCount + " Views");

            if (!TextUtils.isEmpty("" + articleList.get(0).getPublishedDate())) {
                holder.getPublicationDateViewBottom()
                        .setText(
                                DateTimeUtil.getPublicationDateFromEpochSeconds(
                                        articleList
                                                .get(1)
                                                .getPublishedDate()));
            }
            setArticleImage(holder.getArticlesIconViewBottom(), articleList.get(1).getImages());

            holder.getArticlesLayoutBottom().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ArticlesDetailedActivity.class);
                    intent.putExtra("article_url", articleList.get(1).getUri().toString());
                    intent.putExtra("article_id", String.valueOf(articleList.get(1).getId()));
                    intent.putExtra("article_from_category_page", false);
                    activity.startActivity(intent);

                }
            });
        }

        holder.getArticleCategoryHeading().setText(articleCategory.getName());
        // Visibility is set on every bind because holders are recycled: a card reused from a
        // three-article category must lose its show-more link. For example, 1 article hides both
        // the bottom frame and show-more, 2 shows only the bottom frame, and 5 shows both.
        if (articleList.size() <= 1) {
            holder.hideBottomFrame();
            holder.hideShowMore();
        } else if (articleList.size() == 2) {
            holder.getBottomFrame().setVisibility(View.VISIBLE);
            holder.hideShowMore();
        } else if (articleList.size() > 2) {
            holder.getBottomFrame().setVisibility(View.VISIBLE);
            holder.getShowMore().setVisibility(View.VISIBLE);
            // The listener captures this bind's category and sends its name, id and
            // getArticlesCount value, which travels as article_category_totalcount.
            holder.getShowMore().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMoreClicked(
                            articleCategory.getName().toString(),
                            articleCategory.getId(),
                            articleCategory.getArticlesCount());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return articleCategoryList.size();
    }

    /**
     * Uses the URL of the first image whose type equals "thumbnail_rect" ignoring case, and stops
     * searching at that match.
     */
    private void setArticleImage(final ImageView articleImage, List<Image> articleImages) {
        // A NullPointerException here, such as from a null image list or a null type, is
        // swallowed, and the view is cleared.
        try {
            String imageUrl = "";
            for (Image image : articleImages) {
                if (image.getType().equalsIgnoreCase("thumbnail_rect")) {
                    imageUrl = image.getUrl();
                    break;
                }
            }
            final String requestUrl = imageUrl;
            // The white placeholder replaces any bitmap left from a previous bind before the new
            // request starts.
            articleImage.setImageResource(R.color.white);
            // The tag records which URL this view is waiting for. If the card is rebound to
            // another article before the response arrives, the tag changes, the check in
            // onResponse fails, and the late bitmap is discarded instead of appearing on the wrong
            // card.
            articleImage.setTag(requestUrl);
            SimpleHttpAgent<Bitmap> httpAgent =
                    new SimpleHttpAgent<>(
                            activity,
                            imageUrl,
                            new ImageResponseListener() {
                                @Override
                                public void onResponse(Bitmap response) {
                                    if (requestUrl.equals(articleImage.getTag())) {
                                        articleImage.setImageBitmap(response);
                                    }
                                }
                            },
                            new ContextErrorListener() {
                                @Override
                                public void handleError(int errorCode, String errorMessage) {
                                    // Failures are only logged, so the view keeps the white
                                    // placeholder.
                                    Log.e("TAG", errorMessage);
                                }
                            });
            httpAgent.getImage();
        } catch (NullPointerException ne) {
            // If the exception came before the new tag was set, the old tag is still in place;
            // clearing it makes any response still pending for the earlier URL fail its check.
            articleImage.setTag(null);
            articleImage.setImageDrawable(null);
        }
    }

    /**
     * Opens the full list for one category; the id and count are put as int extras, so the list
     * screen must read them with int getters.
     */
    private void showMoreClicked(String categoryName, int categoryId, int categoryArticleCount) {
        Intent intent = new Intent(activity, ArticlesActivity.class);
        intent.putExtra("article_category_name", categoryName);
        intent.putExtra("article_category_id", categoryId);
        intent.putExtra("article_category_totalcount", categoryArticleCount);
        activity.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        final Intent intent = new Intent(activity, ArticlesDetailedActivity.class);
        activity.startActivity(intent);

    }
}
