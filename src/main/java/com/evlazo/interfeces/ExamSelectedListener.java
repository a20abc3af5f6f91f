/*
 * Callback that delivers the title, subject id and class id of a selected exam to its implementer.
 */
package com.evlazo.interfeces;

public interface ExamSelectedListener {
    public void onExamSelected(String itemTitle, String subjectId, String classId);
}
