/*
 * Lists article categories in a selector dialog, with a synthetic "All" row at position 0 followed
 * by one row per category, so adapter positions run one ahead of list indices. The All row shows
 * the sum of every category's article count and reopens GlobalActivity on the resources fragment.
 * A category row opens ArticlesActivity with that category's name, id and count. Both kinds of row
 * dismiss the dialog through onDialogDismiss and send a click-choose-category event, named after
 * the hosting activity's type and carrying the exam id from shared preferences. The current
 * category is highlighted, or All when it is zero or less.
 */
package com.evlazo.screens.resources.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.segment.analytics.Properties;
import com.evlazo.R;
import com.evlazo.analytics.SegmentIOUtils;
import com.evlazo.models.resources.ArticleCategory;
import com.evlazo.models.sidebar.MenuOptions;
import com.evlazo.models.sidebar.MenuOptionsMap;
import com.evlazo.screens.resources.activity.ArticlesActivity;
import com.evlazo.screens.resources.activity.ArticlesDetailedActivity;
import com.evlazo.screens.resources.dialog.CategorySelectorDialog;
import com.evlazo.screens.resources.viewHolder.CategoryViewHolder;
import com.evlazo.screens.sidebar.activity.GlobalActivity;

import java.util.List;

public class CategorySelectorAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

    private Activity activity;
    private List<ArticleCategory> articleCategoryList;
    private LayoutInflater layoutInflater;
    private CategorySelectorDialog categorySelectorDialog;
    /**
     * Recomputed whenever row 0 binds.
     */
    private int totalArticles = 0;
    /**
     * -1 by default; any value of zero or less means no category is selected, which highlights the
     * All row.
     */
    private long selectedArticleCategory=-1;
    Properties properties;
    private CategoryViewHolder holderGlobal;
    String examId;

    public CategorySelectorAdapter(FragmentActivity activity, List<ArticleCategory> articleCategoryList,CategorySelectorDialog categorySelectorDialog,
                                   long selectedArticleCategory) {
        this.activity = activity;
        this.articleCategoryList = articleCategoryList;
        if (activity != null) {
            this.layoutInflater = LayoutInflater.from(activity);
        }

        this.selectedArticleCategory=selectedArticleCategory;
        this.categorySelectorDialog=categorySelectorDialog;

        SharedPreferences settings = activity.getSharedPreferences("selectedExamData", 0);
        examId = settings.getString("selectedExamId", "");

    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_category_articles, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, final int position) {
        // Each bind starts a fresh Properties that holds only the exam id. A category row's click
        // adds the label later.
        properties = new Properties();
        properties.put("value", examId);

        if (position == 0) {
            // The reset keeps re-binds from accumulating. With counts 3, 5 and 2 the row shows 10;
            // without the reset, a second bind would show 20.
            totalArticles = 0;
            holder.getCategoryName().setText("All");
            for (ArticleCategory articleCategory : articleCategoryList) {
                totalArticles += articleCategory.getArticlesCount();
            }
            holder.getCategoryCount().setText("" + totalArticles);
            holder.getMainView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(activity instanceof GlobalActivity){
                        SegmentIOUtils.sendClickEvent(activity, "article-main", "click-choose-category", properties);
                    }else if(activity instanceof ArticlesActivity){
                        SegmentIOUtils.sendClickEvent(activity, "article-list", "click-choose-category", properties);
                    }else if(activity instanceof ArticlesDetailedActivity){
                        SegmentIOUtils.sendClickEvent(activity, "article", "click-choose-category", properties);
                    }

                    categorySelectorDialog.onDialogDismiss();
                    // With FLAG_ACTIVITY_CLEAR_TOP, an existing GlobalActivity in the task has the
                    // activities above it cleared and receives this intent. showFragment names the
                    // resources menu entry.
                    Intent resourceIntentAll = new Intent(activity, GlobalActivity.class);
                    resourceIntentAll.putExtra("showFragment", MenuOptionsMap.getMenuString(MenuOptions.RESOURCES));
                    resourceIntentAll.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(resourceIntentAll);
                }
            });

            // The All row uses dark_green while a selected category uses green. Both branches set
            // a color because recycled holders keep their last one.
            if (selectedArticleCategory <= 0) {
                holder.getCategoryName().setTextColor(ContextCompat.getColor(activity,R.color.dark_green));
            } else {
                holder.getCategoryName().setTextColor(ContextCompat.getColor(activity,R.color.colorPrimary));
            }
        } else {
            // Position 1 maps to index 0, and so on.
            final ArticleCategory articleCategory = articleCategoryList.get(position - 1);
            holder.getCategoryName().setText(articleCategory.getName());
            holder.getCategoryCount().setText("" + articleCategory.getArticlesCount());

            holder.getMainView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    categorySelectorDialog.onDialogDismiss();
                    properties.put("label",articleCategory.getName());

                    if(activity instanceof GlobalActivity){
                        SegmentIOUtils.sendClickEvent(activity, "article-main", "click-choose-category", properties);
                    }else if(activity instanceof ArticlesActivity){
                        SegmentIOUtils.sendClickEvent(activity, "article-list", "click-choose-category", properties);
                    }else if(activity instanceof ArticlesDetailedActivity){
                        SegmentIOUtils.sendClickEvent(activity, "article", "click-choose-category", properties);
                    }

                    // Plain startActivity with no flags, so the category screen is pushed on top
                    // of the current one and returns no result.
                    Intent resourceIntent = new Intent(activity, ArticlesActivity.class);
                    resourceIntent.putExtra("article_category_name", articleCategory.getName());
                    resourceIntent.putExtra("article_category_id", articleCategory.getId());
                    resourceIntent.putExtra("article_category_totalcount", articleCategory.getArticlesCount());
                    activity.startActivity(resourceIntent);
                }
            });

            // The id comparison decides the highlight, so at most one category row matches when
            // ids are unique.
            if (selectedArticleCategory == articleCategory.getId()) {
                holder.getCategoryName().setTextColor(ContextCompat.getColor(activity,R.color.green));
            }
            else{
                holder.getCategoryName().setTextColor(ContextCompat.getColor(activity,R.color.colorPrimary));
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is "All"; an empty category list still shows that one row, with a count of
        // 0.
        return articleCategoryList.size() + 1;
    }

}
