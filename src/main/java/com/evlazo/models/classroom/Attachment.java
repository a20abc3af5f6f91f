/*
 * Holds one attachment record in public fields with a few accessors; getLinkeName and getUrl turn
 * a null field into an empty string, while the other getters return their fields as stored.
 */
package com.evlazo.models.classroom;

public class Attachment {
    public long id;
    public long linkId;
    public int linkType;
    public String name;
    public String downloadLink = "http://www.caaa.in/Image/media_laws.pdf";
    public long size = 0;
    public String mimeType;
    public String url;
    public String entityName = "Attachment 1";

    public static int CLASSROOM = 0;
    public static int SECTION = 1;
    public static int LECTURE = 2;

    /**
     * Setting url here means a new instance starts with a non-null url before any other field is
     * filled.
     */
    public Attachment() {
        url = "http://www.caaa.in/Image/media_laws.pdf";
    }


    public String getLinkeName() {
        return entityName == null ? "" : entityName;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getLinkId() {
        return linkId;
    }

    public long getSize() {
        return size;
    }
}
