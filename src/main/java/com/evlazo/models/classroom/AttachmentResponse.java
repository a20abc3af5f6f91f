/*
 * Wraps a success flag, a type code and a list of lecture attachments.
 */
package com.evlazo.models.classroom;

import java.util.ArrayList;

public class AttachmentResponse {
    boolean success;
    public ArrayList<LectureAttachement> data;
    private int type;
}
