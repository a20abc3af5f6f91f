/*
 * Drives an expandable RecyclerView of article categories as parents and their articles as
 * children, built on the bignerdranch ExpandableRecyclerAdapter, which receives the category list
 * in the constructor. Binding a child row fills its text, date, stats and thumbnail and wires two
 * taps. The row opens the detail screen, and the "see more" link opens the category list. Each tap
 * first walks the category list to find the article's category and that category's flat position,
 * then sends an analytics click event. The analytics properties carry the selected exam id, read
 * from shared preferences at construction, and the category name as the label.
 */
package com.evlazo.screens.resources.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.segment.analytics.Properties;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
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
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.DateTimeUtil;

import java.util.HashSet;
import java.util.List;

public class ArticlesExpandableAdapter extends ExpandableRecyclerAdapter<ArticleParentViewHolder, ArticleChildViewHolder> {
    private Context context;
    private List<ArticleCategory> parentItemList;
    private LayoutInflater mInflater;
    /**
     * Built once in the constructor from the list as given, so articles added to the list later
     * are not reflected.
     */
    private HashSet<Long> lastArticleList;
    /**
     * Selected exam id from the "selectedExamData" preferences, or "" when none is stored; it
     * becomes the "value" property of every analytics event.
     */
    String examId;

    public ArticlesExpandableAdapter(Context context, @NonNull List<ArticleCategory> parentItemList) {
        // The library receives the same list that the click handlers walk, so both use one set of
        // categories.
        super(parentItemList);
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.parentItemList = parentItemList;

        lastArticleList = new HashSet<>();
        for (ArticleCategory category : parentItemList) {
            if (category.getArticles().size() > 2) {
                Article articleToAdd = category.getArticles().get(1);
                lastArticleList.add(articleToAdd.getId());
            }
        }

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences selectedExamPrefs = context.getSharedPreferences("selectedExamData", 0);
        examId = selectedExamPrefs.getString("selectedExamId", "");
    }

    public static final int DETAIL_ACTIVITY_CHANGES = 2;


    /**
     * Shared across all rows: each bind replaces it with a new instance holding "value", and the
     * click handlers add "label" to whichever instance is current when the tap happens.
     */
    Properties properties;

    @Override
    public ArticleParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        View view = mInflater.inflate(R.layout.all_article_list_parent_item, parentViewGroup, false);
        return new ArticleParentViewHolder(view);
    }

    @Override
    public ArticleChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        View view = mInflater.inflate(R.layout.all_article_list_child_item, childViewGroup, false);
        return new ArticleChildViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(ArticleParentViewHolder parentViewHolder, int parentPosition, ParentListItem parentListItem) {
        // The cast holds because only ArticleCategory objects were handed to the library as
        // parents.
        ArticleCategory category = (ArticleCategory) parentListItem;
        parentViewHolder.getArticleHeadingView().setText(category.getName());
    }

    @Override
    public void onBindChildViewHolder(ArticleChildViewHolder articleChildViewHolder, int childPosition, Object childListItem) {
        final Article article = (Article) childListItem;


        properties = new Properties();
        properties.put("value", examId);


        articleChildViewHolder.getArticleTitleView().setText(article.getTitle());
        articleChildViewHolder.getArticleSummaryView().setText(article.getSummary());
        // A published date of 0 means there is none, so the date and its divider are hidden. Both
        // visibilities are set in each branch so a recycled holder does not keep the previous
        // article's state.
        if(article.getPublishedDate() !=0){
            articleChildViewHolder.getArticlePublishedDateView().setVisibility(View.VISIBLE);
            articleChildViewHolder.getDividerLine().setVisibility(View.VISIBLE);
            articleChildViewHolder
                    .getArticlePublishedDateView()
                    .setText(
                            DateTimeUtil.getPublicationDateFromEpochSeconds(
                                    article.getPublishedDate()));
        }else{
            articleChildViewHolder.getArticlePublishedDateView().setVisibility(View.GONE);
            articleChildViewHolder.getDividerLine().setVisibility(View.GONE);
        }


        articleChildViewHolder
                .getArticleLikeCountView()
                .setText("" + article.getArticleStat().getLikeCount());
        articleChildViewHolder
                .getArticleViewCountView()
                .setText(article.getArticleStat().getViewCount() + " Views");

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
                                intent.putExtra("article_url", article.getUri());
                                // Walks the categories in order, counting one flat slot per
                                // category row and one per article, as if every category were
                                // expanded; parentposition ends as the slot of the category that
                                // holds the tapped article. Example: if A has 3 articles and B has
                                // 2, A is slot 0, its articles are slots 1 to 3, and B is slot 4,
                                // so tapping B's first article gives parentposition 4.
                                int pos = -1;
                                int parentposition = 0;
                                ArticleCategory parentCategory =null;
                                OUT: for(ArticleCategory category: parentItemList){
                                    pos++;
                                    parentposition = pos;
                                    for(Article art: category.getChildItemList()){
                                        pos++;
                                        // Articles match by id, so the first category holding that
                                        // id wins.
                                        if(art.getId()==article.getId()){
                                            parentCategory = category;
                                            break OUT;
                                        }
                                    }
                                }

                                // The tapped article must belong to a category in parentItemList;
                                // otherwise parentCategory stays null and this call throws.
                                properties.put("label",parentCategory.getName());

                                // The event category depends on the host screen: "article-main" in
                                // GlobalActivity, "article-list" in ArticlesActivity, and no event
                                // is sent for any other host.
                                if((Activity)context instanceof GlobalActivity){
                                    SegmentIOUtils.sendClickEvent(
                                            (Activity) context, "article-main", "click-article", properties
                                    );
                                } else if ((Activity)context instanceof ArticlesActivity){
                                    SegmentIOUtils.sendClickEvent(
                                            (Activity) context, "article-list", "click-article", properties
                                    );
                                }

                                // The id is put as a long, so the detail screen must read it with
                                // a long getter; pg_num carries the flat slot found above.
                                intent.putExtra("article_category_id",(long) parentCategory.getId());
                                intent.putExtra("article_category_name", parentCategory.getName());
                                intent.putExtra("pg_num",parentposition);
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
        articleChildViewHolder
                .getSeeMoreText()
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Uses the same flat-slot walk as the row click; parentPos is the
                                // slot of the category row holding this article and is passed on
                                // as pg_num.
                                int pos = -1;
                                OUT: for(ArticleCategory category: parentItemList){
                                    pos++;
                                    int parentPos = pos;
                                    for(Article art: category.getChildItemList()){
                                        pos++;
                                        if(art.getId()==article.getId()){
                                            showMoreClicked(category,parentPos);
                                            break OUT;
                                        }
                                    }
                                }
                            }
                        });

    }


    private void setArticleImage(final ImageView articleImage, List<Image> articleImages) {
        try {
            // Clearing the tag first drops any response still pending for this view's earlier URL.
            articleImage.setTag(null);
            String imageUrl = "";
            for (Image image : articleImages) {
                if (image.getType().equalsIgnoreCase("thumbnail_rect")) {
                    imageUrl = image.getUrl();
                    break;
                }
            }
            if (imageUrl == null || imageUrl.isEmpty()) {
                articleImage.setImageResource(R.color.white);
                articleImage.setVisibility(View.GONE);
            } else {
                // The view is shown right away with a white placeholder; setting VISIBLE undoes a
                // GONE left by an earlier bind of this recycled holder.
                articleImage.setVisibility(View.VISIBLE);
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
                                        // The tag check discards a bitmap that arrives after the
                                        // holder has been rebound to another article's URL.
                                        if (requestUrl.equals(articleImage.getTag())) {
                                            articleImage.setImageBitmap(response);
                                        }
                                    }
                                },
                                new ContextErrorListener() {
                                    @Override
                                    public void handleError(int errorCode, String errorMessage) {
                                        Log.e("TAG", errorMessage);
                                    }
                                });

                httpAgent.getImage();
            }
        } catch (NullPointerException ne) {
            // A NullPointerException, such as one from a null image list or image type, leaves the
            // view hidden behind a white placeholder.
            articleImage.setImageResource(R.color.white);
            articleImage.setVisibility(View.GONE);
        }
    }

    /**
     * Reports every see-more tap under "article-main", whatever the host screen, using the shared
     * properties with this category's name as the label.
     */
    private void showMoreClicked(ArticleCategory articleCategory, int pos) {
        properties.put("label",articleCategory.getName());
        SegmentIOUtils.sendClickEvent(
                (Activity)context, "article-main", "click-see-more", properties
        );
        Intent intent = new Intent(context, ArticlesActivity.class);
        intent.putExtra("article_category_name", articleCategory.getName());
        intent.putExtra("article_category_id", articleCategory.getId());
        intent.putExtra("article_category_totalcount", articleCategory.getArticlesCount());
        intent.putExtra("pg_num",pos);

        // Only an Activity can receive a result, so any other Context falls back to a plain
        // startActivity.
        if (this.context instanceof Activity) {
            ((Activity) this.context).startActivityForResult(intent, ArticlesActivity.ARTICLE_DETAIL_REQUEST);
        } else {
            this.context.startActivity(intent);
        }
    }

}
