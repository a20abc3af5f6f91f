package com.evlazo.models.resources;

import java.io.Serializable;

/**
 * Like and view counts of an article; also the answer of the like and bookmark calls.
 */
public class ArticleStat implements Serializable {

    private static final long serialVersionUID = 1L;

    private int likeCount;
    private int viewCount;

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }
}
