package com.evlazo.models.feedback;

/**
 * A submitted feedback: the chosen reason, an optional comment, and who sent it from where.
 * metadata is never null, so its fields can be filled directly.
 */
public class FeedbackSubmit {

    public long feedbackReasonMappingId;
    public String comment;
    public String deviceId;
    public Long activeExamId;
    public Metadata metadata = new Metadata();

    /**
     * Details of the sender that travel with the feedback.
     */
    public static class Metadata {
        public String name;
    }
}
