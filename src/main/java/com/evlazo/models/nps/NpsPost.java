package com.evlazo.models.nps;

/**
 * A net-promoter answer: the rating the user tapped and an optional comment. The server echoes it
 * back on success.
 */
public class NpsPost {

    private String rating;
    private String comment;

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
