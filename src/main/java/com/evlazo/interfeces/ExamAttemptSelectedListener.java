/*
 * Callback that delivers the title and class id of a selected exam attempt to its implementer.
 */
package com.evlazo.interfeces;

public interface ExamAttemptSelectedListener {
    public void onExamAttemptSelected(String itemTitle, String classId);
}
