/*
 * Groups attachment lists under three keys: lecture, section and classroom.
 */
package com.evlazo.models.classroom;

import java.util.ArrayList;

public class Attachments {
    public ArrayList<Attachment> lecture;
    public ArrayList<Attachment> section;
    public ArrayList<Attachment> classroom;
}
