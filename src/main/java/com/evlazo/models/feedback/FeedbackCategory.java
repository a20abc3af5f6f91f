package com.evlazo.models.feedback;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A feedback category with its reasons; travels in the "feedback_category" extra.
 */
public class FeedbackCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    public Long id;
    public String name;
    public ArrayList<FeedbackReason> reasons = new ArrayList<>();
}
