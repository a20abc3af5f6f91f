package com.evlazo.models.feedback;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A feedback form: its type and the categories the user chooses from.
 */
public class Feedback implements Serializable {

    private static final long serialVersionUID = 1L;

    public Long id;
    public FeedbackType feedbackType;
    public ArrayList<FeedbackCategory> feedbackCategories = new ArrayList<>();
}
