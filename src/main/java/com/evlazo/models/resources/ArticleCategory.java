/*
 * Holds a named category with its article list and total count, and serves as a parent row for the
 * expandable list library by handing that same list over as its children, always expanded.
 */
package com.evlazo.models.resources;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A category of articles and the parent row of its articles. articles holds the first few only;
 * articlesCount is the category's total.
 */
public class ArticleCategory implements Serializable, ParentListItem {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so an unset id reads 0.
     */
    private int id;
    private String name;
    private int articlesCount;
    private List<Article> articles = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getArticlesCount() {
        return articlesCount;
    }

    public void setArticlesCount(int articlesCount) {
        this.articlesCount = articlesCount;
    }

    public List<Article> getArticles() {
        return articles;
    }

    /**
     * Null becomes an empty list, so getChildItemList never hands null to the list adapter.
     */
    public void setArticles(List<Article> articles) {
        this.articles = articles != null ? articles : new ArrayList<Article>();
    }

    @JsonIgnore
    @Override
    public List<Article> getChildItemList() {
        // Returns the articles field itself, not a copy, so changes made through either one show
        // in the other.
        return articles;
    }

    /**
     * Every category is shown open.
     */
    @JsonIgnore
    @Override
    public boolean isInitiallyExpanded() {
        return true;
    }
}
