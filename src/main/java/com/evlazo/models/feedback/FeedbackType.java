package com.evlazo.models.feedback;

import java.io.Serializable;

/**
 * The kind of feedback a form collects (general, classroom or lecture).
 */
public class FeedbackType implements Serializable {

    private static final long serialVersionUID = 1L;

    public Long id;
    public String name;
}
