/*
 * Describes one video rendition: its stream URL, its bitrates as text, frame size, optional file
 * size, encoding profile and id. Bitrate strings are cut down to their digits and parsed into
 * kbps, and getInfo joins that with the height and the megabyte size into a label. Equality and
 * hashing go by URL alone. compareTo groups renditions by URL, then orders them by descending
 * height and then by descending total bitrate.
 */
package com.evlazo.models;

import java.io.Serializable;

public class Video implements Serializable, Comparable<Video> {

    public static final String PROFILE_BASELINE = "baseline";
    public static final String PROFILE_MAIN = "main";
    public static final String PROFILE_HIGH = "high";

    private String url;

    private String videoBitrate;

    private String audioBitrate;

    private int width;

    private int height;

    /**
     * Boxed so that a missing size stays null, which getFileSizeInMB reports as N/A.
     */
    private Long size;

    private String profile;
    private long id;

    public Video(String hlsUrl, String videoBitrate, String audioBitrate, int videoWidth, int videoHeight,
                 Long fileSize, String profile, long id) {
        this.url = hlsUrl;
        this.videoBitrate = videoBitrate;
        this.audioBitrate = audioBitrate;
        this.width = videoWidth;
        this.height = videoHeight;
        this.size = fileSize;
        this.profile = profile;
        this.id = id;
    }

    public Video() {
    }

    public long getId() {
        return id;
    }

    public String getProfile() {
        return profile == null ? PROFILE_HIGH : profile;
    }

    /**
     * Builds a rendition from a URL only, with the high profile and a fixed file size. Bitrates
     * stay null and dimensions stay zero, so the kbps getters return 0.
     */
    public Video(String hlsUrl) {
        this.url = hlsUrl;
        this.profile = PROFILE_HIGH;
        this.size = 182352L;
    }

    public String getHlsUrl() {
        // A null URL, or one that doesn't start with http, is replaced by a fixed fallback stream.
        // The replacement is written back to the field, so later calls and hashCode see it.
        if (url == null || !url.startsWith("http")) {
            url = "http://devimages.apple.com/samplecode/adDemo/ad.m3u8";
        }
        return url;
    }

    public void setHlsUrl(String hlsUrl) {
        this.url = hlsUrl;
    }

    public Long getFileSize() {
        return size;
    }

    public void setFileSize(Long fileSize) {
        this.size = fileSize;
    }

    public int getAudioBitrateInKbps() {
        int result = 0;
        try {
            // Strips every run of non-digits and parses what is left, so "128 kbps" becomes 128. A
            // null string, a string with no digits or a number beyond int range lands in the catch
            // and yields 0. The video bitrate getter below works the same way.
            result = Integer.parseInt(audioBitrate.replaceAll("\\D+", ""));
        } catch (Exception e) {

        }
        return result;
    }

    public int getVideoBitrateInKbps() {
        int result = 0;
        try {
            result = Integer.parseInt(videoBitrate.replaceAll("\\D+", ""));
        } catch (Exception e) {

        }
        return result;
    }

    public int getTotalBitrateInKbps() {
        return getAudioBitrateInKbps() + getVideoBitrateInKbps();
    }

    public String getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(String videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public String getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(String audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public int getVideoWidth() {
        return width;
    }

    public void setVideoWidth(int videoWidth) {
        this.width = videoWidth;
    }

    public int getVideoHeight() {
        return height;
    }

    public void setVideoHeight(int videoHeight) {
        this.height = videoHeight;
    }

    @Override
    public String toString() {
        return "Video{" +
                "hlsUrl='" + url + '\'' +
                ", videoBitrate='" + videoBitrate + '\'' +
                ", audioBitrate='" + audioBitrate + '\'' +
                ", videoWidth=" + width +
                ", videoHeight=" + height +
                ", fileSize=" + size +
                '}';
    }

    public String getFileSizeInMB() {
        // Integer division by 1024 twice truncates the result, so 5,767,168 bytes gives "5".
        return size == null ? "N/A" : "" + (size / 1024 / 1024);
    }

    public String getInfo() {
        return "" + height + "p" + " " + getTotalBitrateInKbps() + " kb/s" + " (~ " + getFileSizeInMB() + " MB" + ")";
    }

    public String getInfo(int i) {
        // Index 0 leaves out the file-size part, giving text such as "720p 1128 kb/s ". Any other
        // index gives the same text as getInfo().
        if (i == 0)
            return "" + height + "p" + " " + getTotalBitrateInKbps() + " kb/s" + " ";
        else
        return "" + height + "p" + " " + getTotalBitrateInKbps() + " kb/s" + " (~ " + getFileSizeInMB() + " MB" + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Video) {
            Video anotherVideo = (Video) o;
            // The cast selects the Video overload below, so this call does not recurse into
            // itself.
            return equals(anotherVideo);
        }
        return false;
    }

    public boolean equals(Video video) {
        return video != null && url.equals(video.getHlsUrl());
    }

    @Override
    public int hashCode() {
        // Hashes the same URL that equality compares, going through getHlsUrl so that a null URL
        // becomes the fallback first.
        return getHlsUrl().hashCode();
    }

    @Override
    public int compareTo(Video anotherVideo) {

        // With the same URL, the taller rendition comes first, so 1080p sorts before 720p; at
        // equal height, the higher total bitrate comes first. Different URLs are ordered by plain
        // string comparison.
        if (url.equals(anotherVideo.url)) {
            if (height == anotherVideo.height)
                return anotherVideo.getTotalBitrateInKbps() - getTotalBitrateInKbps();

            return anotherVideo.height - height;
        }

        return url.compareTo(anotherVideo.url);
    }

}
