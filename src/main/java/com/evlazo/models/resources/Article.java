/*
 * Holds one resource article as a serializable bean: its text fields, the base and relative path
 * that together form its shared address, a publication time, the user's two marks, its stats and
 * its images. Setters store values as given; only the field initializer gives images a non-null
 * start.
 */
package com.evlazo.models.resources;

import com.evlazo.models.Image;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A resource article. content is HTML; uri is the article's path, shared as baseUri + uri.
 * publishedDate is in epoch seconds, 0 when the article has none. bookmarked and liked are the
 * current user's marks.
 */
public class Article implements Serializable {

    /**
     * Fixed at 1 so serialized copies keep loading; a new value makes earlier serialized forms
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so an article never given an id reads 0 rather than null.
     */
    private long id;
    private String title;
    private String subtitle;
    private String summary;
    private String content;
    private String baseUri;
    private String uri;
    private long publishedDate;
    /**
     * Primitive booleans default to false, so an article whose marks were never set reports
     * neither bookmarked nor liked.
     */
    private boolean bookmarked;
    private boolean liked;
    /**
     * Null until set; callers reading counts must check it first.
     */
    private ArticleStat articleStat;
    /**
     * Starts empty, but setImages keeps whatever it gets, null included.
     */
    private List<Image> images = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public long getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(long publishedDate) {
        this.publishedDate = publishedDate;
    }

    public boolean getBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean getLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public ArticleStat getArticleStat() {
        return articleStat;
    }

    public void setArticleStat(ArticleStat articleStat) {
        this.articleStat = articleStat;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }
}
