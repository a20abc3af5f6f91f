/*
 * Feeds an ExpandableListView with article categories as groups and each category's articles as
 * children. Each child row shows title, summary, date, stats and a thumbnail. Tapping a row opens
 * the article detail screen for a result, and a "see more" link appears under the second article
 * of any category with more than two articles. The constructor computes that set of second-article
 * ids once, so it reflects the list only as it was at construction. Group and child views are
 * inflated fresh on each call, and thumbnails load asynchronously, guarded by the view tag.
 */
package com.evlazo.screens.resources.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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
import com.evlazo.screens.resources.viewHolder.ArticleChildViewHolder;
import com.evlazo.screens.resources.viewHolder.ArticleParentViewHolder;
import com.evlazo.utils.DateTimeUtil;

import java.util.HashSet;
import java.util.List;

public class ArticleExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * Used to inflate rows and as the image-request context; row clicks cast it to Activity, so
     * they need an Activity here.
     */
    private Context context;
    private List<ArticleCategory> articlesCategory;
    private LayoutInflater mInflater;
    /**
     * Holds the ids of the article at index 1 in every category that has more than two articles.
     * Lookups are by id, so any article sharing one of these ids anywhere in the list also shows
     * "see more".
     */
    private HashSet<Long> lastArticleList;

    public ArticleExpandableAdapter(Context context, List<ArticleCategory> parentItemList) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.articlesCategory = parentItemList;

        lastArticleList = new HashSet<>();
        // Example: for categories with 3, 2 and 5 articles, the second article of the first and
        // third categories is added, and the category with 2 adds nothing.
        for (ArticleCategory category : parentItemList) {
            if (category.getArticles().size() > 2) {
                Article articleToAdd = category.getArticles().get(1);
                lastArticleList.add(articleToAdd.getId());
            }
        }
    }

    @Override
    public int getGroupCount() {
        return articlesCategory.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every article in the category becomes a child row, including those after the second.
        return articlesCategory.get(groupPosition).getArticles().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return articlesCategory.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return articlesCategory.get(groupPosition).getArticles().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child id is 0, and hasStableIds reports false, so these ids cannot tell
        // rows apart.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        // A new view is inflated on every call instead of reusing the passed view, so its tag is
        // null here and the else branch builds a new holder each time.
        view = mInflater.inflate(R.layout.all_article_list_parent_item, viewGroup, false);
        ArticleParentViewHolder articleParentViewHolder;
        if (view.getTag() != null && view.getTag() instanceof ArticleParentViewHolder) {
            articleParentViewHolder = (ArticleParentViewHolder) view.getTag();
        } else {
            articleParentViewHolder = new ArticleParentViewHolder(view);
            view.setTag(articleParentViewHolder);
        }

        ArticleCategory category = this.articlesCategory.get(groupPosition);
        articleParentViewHolder.getArticleHeadingView().setText(category.getName());
        return view;
    }

    @Override
    public View getChildView(
            int parentPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        view = mInflater.inflate(R.layout.all_article_list_child_item, viewGroup, false);
        ArticleChildViewHolder articleChildViewHolder;

        if (view.getTag() != null && view.getTag() instanceof ArticleChildViewHolder) {
            articleChildViewHolder = (ArticleChildViewHolder) view.getTag();
        } else {
            articleChildViewHolder = new ArticleChildViewHolder(view);
            view.setTag(articleChildViewHolder);
        }
        // The category and article are final so the click listeners below can capture them.
        final ArticleCategory category = this.articlesCategory.get(parentPosition);
        final Article article = category.getArticles().get(childPosition);

        articleChildViewHolder.getArticleTitleView().setText(article.getTitle());
        articleChildViewHolder.getArticleSummaryView().setText(article.getSummary());
        if (!TextUtils.isEmpty("" + article.getPublishedDate())) {
            articleChildViewHolder
                    .getArticlePublishedDateView()
                    .setText(
                            DateTimeUtil.getPublicationDateFromEpochSeconds(
                                    article.getPublishedDate()));
        }
        articleChildViewHolder
                .getArticleLikeCountView()
                .setText("" + article.getArticleStat().getLikeCount());
        articleChildViewHolder
                .getArticleViewCountView()
                .setText(article.getArticleStat().getViewCount() + " Views");

        // Starts the thumbnail load; setArticleImage handles a missing URL and responses that
        // arrive late.
        setArticleImage(articleChildViewHolder.getArticleImageView(), article.getImages());

        articleChildViewHolder
                .getView()
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent =
                                        new Intent(context, ArticlesDetailedActivity.class);
                                intent.putExtra("article_id", String.valueOf(article.getId()));
                                // The URI object itself is put as the extra, whereas
                                // AllArticlesListAdapter sends its string form; the putExtra
                                // overload chosen depends on the type getUri returns.
                                intent.putExtra("article_url", article.getUri());
                                // The category id goes along with the article id and URL, and the
                                // hosting activity receives the result under request code
                                // ARTICLE_DETAIL_REQUEST.
                                intent.putExtra("article_category_id", category.getId());
                                intent.putExtra("article_from_category_page", false);

                                ((Activity) context).startActivityForResult(intent, ArticlesActivity.ARTICLE_DETAIL_REQUEST);
                            }
                        });

        // "see more" is shown under the second article of categories with more than two articles
        if (lastArticleList.contains(article.getId())) {
            articleChildViewHolder.getSeeMoreText().setVisibility(View.VISIBLE);
        } else {
            articleChildViewHolder.getSeeMoreText().setVisibility(View.GONE);
        }
        // The listener is set on every row, but a GONE view receives no taps, so only the
        // second-article rows act on it.
        articleChildViewHolder
                .getSeeMoreText()
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMoreClicked(category);
                            }
                        });

        return view;
    }

    @Override
    public boolean isChildSelectable(int parentPosition, int childPosition) {
        return true;
    }

    private void setArticleImage(final ImageView articleImage, List<Image> articleImages) {
        try {
            // Clearing the tag first drops any response still pending for this view's earlier URL,
            // even when this article has no thumbnail.
            articleImage.setTag(null);
            String imageUrl = "";
            for (Image image : articleImages) {
                if (image.getType().equalsIgnoreCase("thumbnail_rect")) {
                    imageUrl = image.getUrl();
                    break;
                }
            }
            // With no "thumbnail_rect" image, or one whose URL is null or empty, the image view is
            // hidden and nothing is requested.
            if (imageUrl == null || imageUrl.isEmpty()) {
                articleImage.setImageResource(R.color.white);
                articleImage.setVisibility(View.GONE);
            } else {
                // Visibility is left as it is here; onResponse sets it to VISIBLE once the bitmap
                // arrives for the current tag.
                articleImage.setImageResource(R.color.white);
                final String requestUrl = imageUrl;
                articleImage.setTag(requestUrl);
                SimpleHttpAgent<Bitmap> httpAgent =
                        new SimpleHttpAgent<>(
                                context,
                                imageUrl,
                                new ImageResponseListener() {
                                    @Override
                                    public void onResponse(Bitmap response) {
                                        if (requestUrl.equals(articleImage.getTag())) {
                                            articleImage.setVisibility(View.VISIBLE);
                                            articleImage.setImageBitmap(response);
                                        }
                                    }
                                },
                                new ContextErrorListener() {
                                    @Override
                                    public void handleError(int errorCode, String errorMessage) {
                                        // Failures are only logged, so the white placeholder
                                        // stays.
                                        Log.e("TAG", errorMessage);
                                    }
                                });

                httpAgent.getImage();
            }
        } catch (NullPointerException ne) {
            // A null image list, a null image type or any other NullPointerException in this block
            // hides the image view.
            articleImage.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the category's full list. With an Activity context it starts the screen for a result,
     * using the same request code as the detail screen; any other Context falls back to a plain
     * start.
     */
    private void showMoreClicked(ArticleCategory articleCategory) {
        Intent intent = new Intent(context, ArticlesActivity.class);
        intent.putExtra("article_category_name", articleCategory.getName());
        intent.putExtra("article_category_id", articleCategory.getId());
        intent.putExtra("article_category_totalcount", articleCategory.getArticlesCount());

        if (this.context instanceof Activity) {
            ((Activity) this.context).startActivityForResult(intent, ArticlesActivity.ARTICLE_DETAIL_REQUEST);
        } else {
            this.context.startActivity(intent);
        }
    }
}
