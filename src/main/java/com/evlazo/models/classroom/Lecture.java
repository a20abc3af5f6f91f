/*
 * Serializable lecture record carrying names, ordering, watch state, videos, images and an
 * optional bitmap. Most members are plain accessors; getVideos fills a missing list on its first
 * call, and the image URL getters fall back to a fixed URL when no image data is attached.
 */
package com.evlazo.models.classroom;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.evlazo.models.ClassroomProfessorImage;
import com.evlazo.models.Video;

import java.io.Serializable;
import java.util.ArrayList;

public class Lecture implements Serializable {
    public Long id;
    public String name;
    public long duration;
    public Boolean isPublic;
    public String sectionName = "";
    public String classroomName = "";
    public Integer watchedState;
    public ArrayList<Video> videos;
    public Long sectionId;
    public Long classroomId;
    public ClassroomProfessorImage images;
    public int lectureOrder;
    public int sectionOrder;
    public long examId;
    /**
     * Jackson skips these two fields, so the bitmap and the local path exist only in memory and
     * are never read from or written to JSON.
     */
    @JsonIgnore
    public Bitmap bitmap;
    @JsonIgnore
    public String fullDownloadedPath;

    /**
     * Lazily creates the list when it is null and adds three Video entries with the same stream
     * URL, so callers never get null; the list is stored in the field, so later calls return the
     * same instance.
     */
    public ArrayList<Video> getVideos() {
        if (videos == null) {
            videos = new ArrayList<>();
            videos.add(new Video("http://devimages.apple.com/samplecode/adDemo/ad.m3u8"));
            videos.add(new Video("http://devimages.apple.com/samplecode/adDemo/ad.m3u8"));
            videos.add(new Video("http://devimages.apple.com/samplecode/adDemo/ad.m3u8"));
        }
        return videos;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDuration() {
        return duration;
    }

    public Boolean getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }


    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Integer getWatchedState() {
        return watchedState;
    }

    public void setWatchedState(Integer watchedState) {
        this.watchedState = watchedState;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Both image getters delegate to images when it is present; when images is null they return
     * the same fixed icon URL.
     */
    private String getSmallImageUrl() {
        return images == null ? "http://icons.iconarchive.com/icons/aha-soft/free-large-boss/128/Professor-icon.png" : images.getSmallImageUrl();
    }

    public String getLargeImageUrl() {
        return images == null ? "http://icons.iconarchive.com/icons/aha-soft/free-large-boss/128/Professor-icon.png" : images.getLargeImageUrl();
    }

}
