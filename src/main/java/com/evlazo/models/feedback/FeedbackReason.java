package com.evlazo.models.feedback;

import java.io.Serializable;

/**
 * One reason the user can pick in a feedback category. feedbackReasonMappingId is what a
 * submission names; commentMandatory asks for a comment with it.
 */
public class FeedbackReason implements Serializable {

    private static final long serialVersionUID = 1L;

    public Long id;
    public String name;
    public long feedbackReasonMappingId;
    public boolean commentMandatory;
}
