/*
 * Shows one category's articles in a RecyclerView, binding each row from an Article with its
 * title, summary, like and view counts, an optional publication date and a thumbnail fetched over
 * HTTP. The exam id, read from shared preferences when the adapter is built, and the category name
 * form the analytics properties sent when a row is clicked, under a screen name chosen by the
 * hosting activity's type. The click then opens ArticlesDetailedActivity for a result, with the
 * article's URL, id, category and row position. Thumbnail responses are matched to their rows
 * through the ImageView tag.
 */
package com.evlazo.screens.resources.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.segment.analytics.Properties;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.models.Image;
import com.evlazo.models.resources.Article;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ImageResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.screens.resources.activity.ArticlesActivity;
import com.evlazo.screens.resources.activity.ArticlesDetailedActivity;
import com.evlazo.screens.resources.viewHolder.ArticlesViewHolder;
import com.evlazo.screens.sidebar.activity.GlobalActivity;
import com.evlazo.utils.DateTimeUtil;

import java.util.List;

public class ArticlesListAdapter extends RecyclerView.Adapter<ArticlesViewHolder> implements View.OnClickListener {

    private Activity activity;
    private List<Article> articleList;//All articles for this category
    private LayoutInflater layoutInflater;
    /**
     * categoryId and categoryName are fixed for the adapter's life and go into every detail intent
     * and analytics event.
     */
    private long categoryId;
    private String categoryName;
    private String examId;
    Properties properties;
    public static final int DETAIL_ACTIVITY_CHANGES=2;

    public ArticlesListAdapter(FragmentActivity activity, List<Article> articleList, long categoryid, String categoryName) {
        this.activity = activity;
        this.articleList = articleList;
        this.categoryId=categoryid;
        this.categoryName=categoryName;

        // With no activity there is no preferences store, so examId falls back to empty and
        // layoutInflater stays null; rows still build because onCreateViewHolder inflates from the
        // parent's context.
        if (activity != null)
        {
            this.layoutInflater = LayoutInflater.from(activity);
            // Mode 0 is Context.MODE_PRIVATE; a missing key yields an empty exam id.
            SharedPreferences settings = activity.getSharedPreferences("selectedExamData", 0);
            examId = settings.getString("selectedExamId", "");
        }
        else
        {
            //No activity to read the selected exam from
            examId="";
        }

    }

    @Override
    public ArticlesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_articles, parent, false);

        ArticlesViewHolder holder =  new ArticlesViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ArticlesViewHolder holder, final int position) {
        final Article article = articleList.get(position);

        holder.getArticlesTitleView().setText(article.getTitle());
        holder.getArticlesSummaryView().setText(article.getSummary());
        // Concatenating with an empty string gives setText a String, so a count of 12 is shown as
        // the text "12".
        holder.getLikeCountView().setText(""+article.getArticleStat().getLikeCount());
        holder.getViewCountView().setText(article.getArticleStat().getViewCount()+" Views");

        // A published date of 0 counts as absent. Both branches set visibility because a recycled
        // holder may still show the previous article's date and divider.
        if(article.getPublishedDate()!=0) {
            holder.getDividerImage().setVisibility(View.VISIBLE);
            holder.getPublicationDateView().setVisibility(View.VISIBLE);
            holder.getPublicationDateView().setText(DateTimeUtil.getPublicationDateFromEpochSeconds(article.getPublishedDate()));
        }else{
            holder.getDividerImage().setVisibility(View.GONE);
            holder.getPublicationDateView().setVisibility(View.GONE);
        }

        // Rebuilt on every bind, but the exam id and category name are adapter-wide, so every row
        // sends the same values.
        properties=new Properties();
        properties.put("value",examId);
        properties.put("label", categoryName);

        holder.getMainView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //track article item click according to the hosting screen
                if(activity instanceof GlobalActivity){
                    SegmentIOUtils.sendClickEvent(activity, "article-main", "click-article", properties);
                }else if(activity instanceof ArticlesActivity){
                    SegmentIOUtils.sendClickEvent(activity, "article-list", "click-article", properties);
                }else if(activity instanceof ArticlesDetailedActivity){
                    SegmentIOUtils.sendClickEvent(activity, "article", "click-article", properties);
                }

                // pg_num carries the adapter position. The result for ARTICLE_DETAIL_REQUEST goes
                // back to whichever activity hosts this list.
                Intent intent = new Intent(activity, ArticlesDetailedActivity.class);
                intent.putExtra("article_url", article.getUri().toString());
                intent.putExtra("article_id", String.valueOf(article.getId()));
                intent.putExtra("article_from_category_page",true);
                intent.putExtra("article_category_id",categoryId);
                intent.putExtra("article_category_name",categoryName);
                intent.putExtra("pg_num",position);
                activity.startActivityForResult(intent,ArticlesActivity.ARTICLE_DETAIL_REQUEST);
            }
        });


        setArticleImage(holder.getArticlesIconView(), article.getImages());

    }


    /**
     * Takes the URL of the first image whose type equals "thumbnail_rect", ignoring case. For
     * images [banner, Thumbnail_Rect with URL A, thumbnail_rect with URL B], URL A is loaded.
     */
    private void setArticleImage(final ImageView articleImage, List<Image> images){

        try {
            String imageUrl = "";
            for (Image image : images) {
                if (image.getType().equalsIgnoreCase("thumbnail_rect")) {
                    imageUrl = image.getUrl();
                    break;
                }
            }

            // The null check covers an image whose getUrl returned null; an empty URL also hides
            // the thumbnail.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                final String requestedUrl = imageUrl;
                // The white placeholder clears any bitmap left from the row's previous article
                // while the download runs. The tag records which URL this view now expects.
                articleImage.setImageResource(R.color.white);
                articleImage.setTag(requestedUrl);
                articleImage.setVisibility(View.VISIBLE);
                SimpleHttpAgent<Bitmap> httpAgent = new SimpleHttpAgent<>(activity, imageUrl, new ImageResponseListener() {
                    @Override
                    public void onResponse(Bitmap image) {
                        // A recycled view may now show another article; keep only its own image.
                        if (requestedUrl.equals(articleImage.getTag())) {
                            articleImage.setImageBitmap(image);
                        }
                    }
                }, new ContextErrorListener() {
                    @Override
                    public void handleError(int errorCode, String error) {
                        // Failures are only logged, so the view keeps its white placeholder.
                        Log.e("TAG", error);
                    }
                });
                httpAgent.getImage();
            } else {
                // Clearing the tag makes any pending response for this view's earlier URL fail the
                // tag check in onResponse.
                articleImage.setTag(null);
                articleImage.setImageResource(R.color.white);
                articleImage.setVisibility(View.GONE);
            }
        }
        catch (NullPointerException e){
            articleImage.setTag(null);
            articleImage.setImageResource(R.color.white);
            articleImage.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return articleList.size();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Returns the list the adapter reads from, so changes made through it show only after the
     * adapter is notified.
     */
    public List<Article> getArticleList() {
        return articleList;
    }
}
