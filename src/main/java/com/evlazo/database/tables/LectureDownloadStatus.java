/*
 * Keeps one ORMLite row per downloaded lecture, keyed by the lecture id, holding its download
 * status, progress, storage path, video source and the classroom and section it belongs to. Fields
 * marked @DatabaseField become columns, while the transient lists and image data live only in
 * memory and are filled lazily by getVideos and getNotes or set by callers. One constructor builds
 * a row from raw values and the other from an existing lecture plus the Video chosen for download.
 * The copy method merges classroom, section and progress data from another row. The id alone
 * decides equals and hashCode, so rows for the same lecture collide in sets and maps.
 */
package com.evlazo.database.tables;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlazo.models.ClassroomProfessorImage;
import com.evlazo.models.Video;
import com.evlazo.models.classroom.LectureNotes;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Table to store lecture download state and information
 */
@DatabaseTable(tableName = "LectureDownloadStatusNew")
public class LectureDownloadStatus implements DownloadState, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Column names for building queries against this table; SORT_ORDER orders lectures by the
     * lectureOrder column.
     */
    public static final String FIELD_LECTURE_Id = "id";
    public static final String FIELD_CLASROOM_ID = "classroomId";
    public static final String FIELD_STATE = "status";
    public static final String FIELD_PATH = "path";
    public static final String SECTION_ID = "sectionId";
    public static final String FIELD_LECTURE_ORDER = "lectureOrder";
    public static final int CARD_NOT_FOUND = -1;
    public static final String SORT_ORDER = FIELD_LECTURE_ORDER;
    @JsonIgnore
    public transient Bitmap bitmap;
    public transient ArrayList<Video> videos;
    public transient ArrayList<LectureNotes> notes;
    public transient ClassroomProfessorImage images;
    /**
     * Not a column and not transient, so Java serialization includes it but the table never stores
     * it; isPlayable below behaves the same way.
     */
    public ClassroomDownloaded downloadedClassroom;
    @DatabaseField
    public Boolean isPublic = false;
    @DatabaseField
    public Integer watchedState = 0;
    /**
     * Defaults to STATUS_INITIAL (5), so a new row starts outside the 0 to 4 range of pending,
     * running, paused, finished and error.
     */
    @DatabaseField(index = false)
    public int status = STATUS_INITIAL;
    @DatabaseField
    public int percentCompleted = 0;
    @DatabaseField
    public boolean completed = false;
    /**
     * path to completely downloaded file.
     */
    @DatabaseField
    public String completePath;
    @DatabaseField
    public int notesCount;
    @DatabaseField
    public int attachmentCount;
    @DatabaseField(id = true, index = true)
    public long id;
    @DatabaseField(canBeNull = false)
    public long classroomId;
    @DatabaseField(canBeNull = true)
    public String hlsUrl;
    @DatabaseField(canBeNull = true)
    public int sdcardNumber;
    /**
     * *
     * size on SDCard
     **/
    @DatabaseField(canBeNull = false)
    public Long duration;
    @DatabaseField(canBeNull = true)
    public String imageUrl;
    @DatabaseField
    public Long examId;
    @DatabaseField(canBeNull = false)
    public String classroomName;
    public boolean isPlayable = false;
    @DatabaseField(canBeNull = false)
    public String name;
    @DatabaseField(canBeNull = true)
    public String videoQuality;
    @DatabaseField(canBeNull = false)
    public Long sectionId;
    @DatabaseField(canBeNull = false)
    public String sectionName;
    @DatabaseField(canBeNull = true)
    public int sectionOrder;
    @DatabaseField(canBeNull = false)
    public int lectureOrder;

    /**
     * Builds a row from raw values: the int id and classroomId widen to long, totalSize is stored
     * in duration, and sectionOrder and lectureOrder stay 0.
     */
    public LectureDownloadStatus(int id, int classroomId, String hlsUrl, int status, int percentCompleted,
                                 boolean completed, Long totalSize, String completePath, String imageUrl, Long examId,
                                 String classroomName, int sdcardNumber, long sectionId, String sectionName) {
        this.id = id;
        this.classroomId = classroomId;
        this.hlsUrl = hlsUrl;
        this.status = status;
        this.percentCompleted = percentCompleted;
        this.completed = completed;
        this.duration = totalSize;
        this.completePath = completePath;
        this.imageUrl = imageUrl;
        this.examId = examId;
        this.classroomName = classroomName;
        this.sdcardNumber = sdcardNumber;
        this.sectionId = sectionId;
        this.sectionName = sectionName;
        // These get the four-letter text "null", not a null reference. The name column forbids
        // null.
        videoQuality = "null";
        name = "null";
    }

    /**
     * Builds a row for a lecture about to be downloaded: id, name, duration, isPublic and
     * isPlayable come from lecture, hlsUrl and videoQuality come from video, and a null lecture or
     * video throws NullPointerException; lecureOrder fills lectureOrder.
     */
    public LectureDownloadStatus(LectureDownloadStatus lecture, long classroomId, Video video, int status, int percentCompleted,
                                 boolean completed, String path, Long examId, String imageUrl, String classroomName,
                                 int sdcardNumber, long sectionId, String sectionName, int sectionOrder, int lecureOrder) {
        this.id = lecture.id;
        this.name = lecture.getLectureName();
        this.sectionName = lecture.getSectionName();
        this.classroomId = classroomId;
        this.hlsUrl = video.getHlsUrl();
        this.duration = lecture.duration;
        this.status = status;
        this.percentCompleted = percentCompleted;
        this.completed = completed;
        this.completePath = path;
        this.imageUrl = imageUrl;
        this.examId = examId;
        this.classroomName = classroomName;
        this.sdcardNumber = sdcardNumber;
        this.videoQuality = video.getProfile();
        this.sectionId = sectionId;
        // Overwrites the sectionName taken from lecture above, so the parameter wins: a lecture
        // with "A" and a parameter of "B" gives "B".
        this.sectionName = sectionName;
        this.sectionOrder = sectionOrder;
        this.lectureOrder = lecureOrder;
        this.isPublic = lecture.isPublic;
        this.isPlayable = lecture.isPlayable;
    }

    public LectureDownloadStatus() {
    }

    public String getVideoQuality() {
        return videoQuality;
    }


    public String getLectureName() {
        return name;
    }

    public String getSectionName() {
        return sectionName;
    }

    public String getClassroomName() {
        return classroomName;
    }

    public void setCourseName(String courseName) {
        this.classroomName = courseName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Long getExamId() {
        return examId;
    }

    public void setExamId(Long examId) {
        this.examId = examId;
    }

    /**
     * Never returns null: a missing path comes back as an empty string, so callers such as
     * checkDownloadStatus can pass it straight to File without a null check.
     */
    public String getCompletePath() {
        return this.completePath == null ? "" : completePath;
    }

    public void setCompletePath(String completePath) {
        this.completePath = completePath;
    }

    public Long getTotalSize() {
        return duration;
    }

    public void setTotalSize(Long totalSize) {
        this.duration = totalSize;
    }


    public long getClassroomId() {
        return classroomId;
    }

    public void setClassroomId(int classroomId) {
        this.classroomId = classroomId;
    }

    /**
     * Derived from status and percentCompleted, not from the completed column: status 3 with 100
     * percent gives true, status 3 with 99 gives false, and setCompleted has no effect on the
     * result.
     */
    public boolean isCompleted() {
        return this.status == STATUS_FINISHED && this.percentCompleted >= 100;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public int getPercentCompleted() {
        return percentCompleted;
    }

    public void setPercentCompleted(int percentCompleted) {
        this.percentCompleted = percentCompleted;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(String videoUrl) {
        this.hlsUrl = videoUrl;
    }

    public Long getLectureId() {
        return id;
    }

    public void setLectureId(int id) {
        this.id = id;
    }

    public int getSdcardNumber() {
        return sdcardNumber;
    }

    public void setSdcardNumber(int sdcardNumber) {
        this.sdcardNumber = sdcardNumber;
    }

    /**
     * Maps a null sectionId, possible on a row built by the no-argument constructor, to 0.
     */
    public long getSectionId() {
        return this.sectionId == null ? 0L : this.sectionId;
    }

    public int getSectionOrder() {
        return sectionOrder;
    }

    public int getLectureOrder() {
        return lectureOrder;
    }

    /**
     * Two rows are equal when their ids match, whatever the other fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LectureDownloadStatus) {
            if (((LectureDownloadStatus) obj).id == this.id) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Folds the 64-bit id into 32 bits the same way Long.hashCode does, so equal ids give equal
     * hashes; id 5 gives 5.
     */
    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /**
     * On the first call with no list set, creates and caches a list of three fixed Video entries;
     * after that, or after setVideos, the stored list is returned unchanged.
     */
    public ArrayList<Video> getVideos() {
        if (videos == null) {
            videos = new ArrayList<>();
            Video v = new Video("http://content.jwplatform.com/manifests/vM7nH0Kl.m3u8");
            videos.add(v);

            v = new Video("http://devimages.apple.com/samplecode/adDemo/ad.m3u8");
            videos.add(v);

            v = new Video("http://content.jwplatform.com/manifests/vM7nH0Kl.m3u8");
            videos.add(v);
        }
        return videos;


    }

    /**
     * Replaces a null list with an empty one on first use so callers can add to it directly.
     */
    public ArrayList<LectureNotes> getNotes() {
        if (notes == null) {
            notes = new ArrayList<>();
        }
        return notes;
    }

    public void setNotes(ArrayList<LectureNotes> notes) {
        this.notes = notes;
    }

    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }

    /**
     * Both image getters fall back to one fixed icon address when images is null, otherwise they
     * delegate to it.
     */
    private String getSmallImageUrl() {
        return images == null ? "http://icons.iconarchive.com/icons/aha-soft/free-large-boss/128/Professor-icon.png" : images.getSmallImageUrl();
    }

    public String getLargeImageUrl() {
        return images == null ? "http://icons.iconarchive.com/icons/aha-soft/free-large-boss/128/Professor-icon.png" : images.getLargeImageUrl();
    }

    /**
     * Prefers the live notes list: with 3 notes loaded it stores 3 in notesCount and returns 3,
     * while with no list or an empty one it returns the stored notesCount from the column.
     */
    public int getNoteCount() {
        if (notes != null && notes.size() > 0) {
            notesCount = notes.size();
            return notes.size();
        }
        return notesCount;
    }

    /**
     * Returns this row only when completePath names an existing, readable file, otherwise null, so
     * callers can filter on the result.
     */
    public LectureDownloadStatus checkDownloadStatus() {
        File f = new File(getCompletePath());
        return f.exists() && f.canRead() ? this : null;
    }

    /**
     * Subtracts only while the count is positive, with no lower clamp: 2 decreased by 3 gives -1,
     * after which further calls leave it unchanged.
     */
    public void decreaseNoteCountBy(int updateCount) {
        if (notesCount > 0) {
            notesCount -= updateCount;
        }
    }

    /**
     * Moves watchedState from 0 to 1 and leaves any other value as it is, so a state above 1 is
     * never lowered.
     */
    public void changeToWatched() {
        if (watchedState == 0) {
            watchedState = 1;
        }
    }

    /**copy information from other object*/
    public void copy(LectureDownloadStatus lectureDownloadStatus) {
        // Copies only the classroom, section, path and progress fields; the id, status, name,
        // ordering, URLs and counts of this row stay as they were.
        this.classroomId = lectureDownloadStatus.classroomId;
        this.classroomName = lectureDownloadStatus.classroomName;
        this.completed = lectureDownloadStatus.completed;
        this.completePath = lectureDownloadStatus.completePath;
        this.percentCompleted = lectureDownloadStatus.percentCompleted;
        this.sectionId = lectureDownloadStatus.sectionId;
        this.sectionName = lectureDownloadStatus.sectionName;
    }
}
