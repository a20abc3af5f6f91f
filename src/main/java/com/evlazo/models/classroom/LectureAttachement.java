/*
 * Lecture attachment record whose title and size carry PIText annotations naming view ids, tying
 * them to text views in a list adapter; the download link, URL and lecture name start with preset
 * values.
 */
package com.evlazo.models.classroom;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.evlazo.R;
import com.evlazo.screens.classroom.adapter.piadapter.PIText;

public class LectureAttachement {
    public long id;
    @PIText(id = R.id.tv_lecture_attachement_title, isTime = false)
    public String title;
    public String downloadLink = "http://www.caaa.in/Image/media_laws.pdf";
    @PIText(id = R.id.tv_lecture_attachement_download_size, isTime = false)
    public long size = 103;
    public long lectureId;
    public String lectureName = "Attachment 1";
    public String url = "http://www.caaa.in/Image/media_laws.pdf";
    /**
     * Excluded from JSON, so this local path is only ever set inside the app.
     */
    @JsonIgnore
    public String fullDownloadPath;

    public LectureAttachement() {
    }


}
