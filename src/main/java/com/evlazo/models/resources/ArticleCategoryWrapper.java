package com.evlazo.models.resources;

import java.io.Serializable;
import java.util.List;

/**
 * Carries the article categories and the id of the current one into the category picker's
 * arguments; the list must be Serializable.
 */
public class ArticleCategoryWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ArticleCategory> articleCategories;
    private long selectedCategoryId;

    public ArticleCategoryWrapper(List<ArticleCategory> articleCategories, long selectedCategoryId) {
        this.articleCategories = articleCategories;
        this.selectedCategoryId = selectedCategoryId;
    }

    public List<ArticleCategory> getArticleCategories() {
        return articleCategories;
    }

    public long getSelectedCategoryId() {
        return selectedCategoryId;
    }
}
