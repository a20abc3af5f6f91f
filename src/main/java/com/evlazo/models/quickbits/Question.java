package com.evlazo.models.quickbits;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A multiple-choice question closing a quick-bits article; questions sort by order. answered,
 * isCorrect and selectedOption are the user's answer, kept locally (stored serialized with the
 * article) and never sent.
 */
public class Question implements Serializable, Comparable<Question> {

    private static final long serialVersionUID = 1L;

    public int order;
    public String title;
    public ArrayList<Option> options;
    @JsonIgnore
    public boolean answered;
    @JsonIgnore
    public boolean isCorrect;
    @JsonIgnore
    public int selectedOption;

    @Override
    public int compareTo(Question another) {
        return order < another.order ? -1 : (order == another.order ? 0 : 1);
    }
}
