/*
 * Holds an id, a comment and a list of reason maps that starts with one entry.
 */
package com.evlazo.models.classroom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JoinClassroom {

    public static final String REASON_ID = "reasonId";

    /**
     * Field initializers run before the constructor body, so feedbackReasons is already an empty
     * list here and ends up holding one map with reasonId set to 0.
     */
    public JoinClassroom() {
        HashMap<String, Integer> feedbackreasons = new HashMap<>();
        feedbackreasons.put(REASON_ID, 0);
        feedbackReasons.add(feedbackreasons);
    }

    public long leaveClassroomId = 0;
    public String comment = "";
    public ArrayList<Map> feedbackReasons = new ArrayList<>();
}
