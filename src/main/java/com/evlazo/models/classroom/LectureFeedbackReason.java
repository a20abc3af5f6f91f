/*
 * Holds a person id, a lecture id and a list of reason maps; the list starts null.
 */
package com.evlazo.models.classroom;

import java.util.ArrayList;
import java.util.Map;

public class LectureFeedbackReason {
	public static final String REASON_ID = "reasonId";

	public long personId = 0;
	public long lectureId = 0;
	public ArrayList<Map> feedbackReasons;
}
