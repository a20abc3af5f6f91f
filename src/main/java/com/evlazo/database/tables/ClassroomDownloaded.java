/*
 * Represents one downloaded classroom as a table row, with plain columns for counters, flags and
 * subscription values and several nested objects stored as serialized blobs. The name, unit id and
 * content duration have no columns of their own: they are read and written through the serialized
 * unit and classroomStat objects, which the setters create on first use. Chapters, attachments and
 * the demo video are transient, so they are neither saved to the table nor Java-serialized and
 * must be rebuilt, chapters through updateChapterFromStore. Equality and hashing use only id.
 */
package com.evlazo.database.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlazo.database.DbHandler;
import com.evlazo.models.classroom.Attachments;
import com.evlazo.models.classroom.ClassroomExam;
import com.evlazo.models.classroom.ClassroomStat;
import com.evlazo.models.classroom.LectureVideoNotesResponse;
import com.evlazo.models.professor.Professor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "ClassroomDownloaded")
public class ClassroomDownloaded implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String ID = "id";
    public static final String LECTURE_COUNT = "lecturesDownloaded";
    public static final String ATTACHMENT_COUNT = "attachmentDownloaded";
    public static final String NAME = "name";

    /**
     * Non-null defaults let these required columns be satisfied even when the empty constructor is
     * used.
     */
    @DatabaseField(canBeNull = false)
    public Long proferssorId = 0L;

    @DatabaseField(canBeNull = false)
    public String professorName = "null";


    @DatabaseField(canBeNull = true)
    public String iconLocation;


    @DatabaseField()
    public Integer lecturesDownloaded = 0;

    @DatabaseField()
    public Integer attachmentDownloaded = 0;

    @DatabaseField()
    public boolean hasJoined = false;

    @DatabaseField()
    public boolean canJoin = false;

    @DatabaseField()
    public long subscriptionEndTime = 0;

    @DatabaseField()
    public boolean ignoreUsage = false;

    @DatabaseField()
    public boolean isRecommended = false;

    @DatabaseField()
    public long subscriptionEndDate = new Date().getTime() + 5184000L;

    @DatabaseField()
    public String description = "";

    @DatabaseField()
    public long examAttemptId = 0;

    @DatabaseField()
    public boolean isChatEnabled = false;


    /**
     * Primary key; equals and hashCode unbox it, so it must be set before the object is compared
     * or put in a hash-based collection.
     */
    @DatabaseField(id = true, index = true)
    public Long id;

    @DatabaseField(canBeNull = false)
    public String language;

    @DatabaseField
    public String about;

    @DatabaseField()
    public String subscriptionLevel;

    /**
     * All five serialized fields are required columns; the full constructor sets only unit and
     * classroomStat, so the rest must be assigned before saving.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.SERIALIZABLE)
    public ClassroomExam subject;

    @DatabaseField(canBeNull = false, dataType = DataType.SERIALIZABLE)
    public ClassroomExam unit;

    @DatabaseField(canBeNull = false, dataType = DataType.SERIALIZABLE)
    public ClassroomExam exam;

    @DatabaseField(canBeNull = false, dataType = DataType.SERIALIZABLE)
    public ClassroomStat classroomStat;

    /**
     * Not annotated, so not persisted, but not transient either, so it survives Java
     * serialization.
     */
    public Boolean isClassroomReadyForExport;

    @DatabaseField(canBeNull = false, dataType = DataType.SERIALIZABLE)
    public Professor professor;

    /**
     * Transient: lost on Java serialization and never stored in the table; getChapters and
     * getSections both read this same list.
     */
    public transient List<ChapterDownloaded> sections;

    public transient Attachments attachments;

    public transient LectureVideoNotesResponse demoVideo;


    public ClassroomDownloaded(Long id, String name, String language, Integer contentDuration, Long proferssorId, String professorName, String iconLocation, Integer lecturesDownloaded, Integer attachmentDownloaded) {
        super();
        this.id = id;
        // The name lives on the unit object, so one must exist before displayName can be assigned.
        if (unit == null) {
            unit = new ClassroomExam();
        }
        unit.displayName = name;
        this.language = language;
        this.proferssorId = proferssorId;
        this.professorName = professorName;
        this.iconLocation = iconLocation;
        this.lecturesDownloaded = lecturesDownloaded;
        this.attachmentDownloaded = attachmentDownloaded;
        // Stores the duration inside classroomStat, creating it if needed.
        setContentDuration(contentDuration);

    }

    public ClassroomDownloaded() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        // Returns an empty string when no unit is present, for example on an object from the empty
        // constructor that never had a name set.
        return unit != null ? unit.displayName : "";
    }

    public void setName(String name) {
        if (unit == null) {
            unit = new ClassroomExam();
        }
        unit.displayName = name;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Integer getContentDuration() {
        // Reads through classroomStat without creating it, so classroomStat must already be set,
        // as the full constructor or setContentDuration ensures.
        return classroomStat.getContentDuration();
    }

    public Long getUnitId() {
        // Falls back to 0 when there is no unit.
        return unit != null ? Long.valueOf(unit.id) : Long.valueOf(0L);
    }

    public void setUnitId(Long unitId) {
        if (unit == null) {
            unit = new ClassroomExam();
        }
        unit.id = unitId;
    }

    public String getUnitName() {
        // Unit name and classroom name are one value, unit.displayName.
        return getName();
    }

    public void setUnitName(String unitName) {
        setName(unitName);
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public ClassroomStat getClassroomStat() {
        return classroomStat;
    }

    public void setClassroomStat(ClassroomStat classroomStat) {
        this.classroomStat = classroomStat;
    }

    public Boolean getClassroomReadyForExport() {
        return isClassroomReadyForExport;
    }

    public void setClassroomReadyForExport(Boolean classroomReadyForExport) {
        isClassroomReadyForExport = classroomReadyForExport;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ChapterDownloaded> getSections() {
        return sections;
    }

    public void setSections(List<ChapterDownloaded> sections) {
        this.sections = sections;
    }

    public Attachments getAttachments() {
        return attachments;
    }

    public void setAttachments(Attachments attachments) {
        this.attachments = attachments;
    }

    public Professor getProfessor() {
        return professor;
    }

    public void setProfessor(Professor professor) {
        this.professor = professor;
    }

    public LectureVideoNotesResponse getDemoLecture() {
        // Lazily creates an empty response, so unlike getDemoVideo this never returns null, and
        // the created object stays on this instance.
        if (demoVideo == null)
            demoVideo = new LectureVideoNotesResponse();
        return demoVideo;
    }

    public void setDemoLecture(LectureVideoNotesResponse demoLecture) {
        this.demoVideo = demoLecture;
    }

    public void setContentDuration(Integer contentDuration) {
        if (classroomStat == null) {
            classroomStat = new ClassroomStat();
        }
        this.classroomStat.setContentDuration(contentDuration);
    }

    public LectureVideoNotesResponse getDemoVideo() {
        return demoVideo;
    }

    public void setDemoVideo(LectureVideoNotesResponse demoVideo) {
        this.demoVideo = demoVideo;
    }

    public Long getProferssorId() {
        return proferssorId;
    }

    public void setProferssorId(Long proferssorId) {
        this.proferssorId = proferssorId;
    }

    public String getProfessorName() {
        return professorName;
    }

    public void setProfessorName(String professorName) {
        this.professorName = professorName;
    }

    public String getIconLocation() {
        return iconLocation;
    }

    public void setIconLocation(String iconLocation) {
        this.iconLocation = iconLocation;
    }

    public Integer getLecturesDownloaded() {
        return lecturesDownloaded;
    }

    public void setLecturesDownloaded(Integer lecturesDownloaded) {
        this.lecturesDownloaded = lecturesDownloaded;
    }

    public boolean isHasJoined() {
        return hasJoined;
    }

    public boolean isChatEnabled() {
        return isChatEnabled;
    }

    public void setChatEnabled(boolean chatEnabled) {
        isChatEnabled = chatEnabled;
    }

    public void setHasJoined(boolean hasJoined) {
        this.hasJoined = hasJoined;
    }

    public boolean isCanJoin() {
        return canJoin;
    }

    public void setCanJoin(boolean canJoin) {
        this.canJoin = canJoin;
    }

    public long getSubscriptionEndTime() {
        return subscriptionEndTime;
    }

    public void setSubscriptionEndTime(long subscriptionEndTime) {
        this.subscriptionEndTime = subscriptionEndTime;
    }

    public boolean isIgnoreUsage() {
        return ignoreUsage;
    }

    public void setIgnoreUsage(boolean ignoreUsage) {
        this.ignoreUsage = ignoreUsage;
    }

    public String getSubscriptionLevel() {
        return subscriptionLevel;
    }

    public void setSubscriptionLevel(String subscriptionLevel) {
        this.subscriptionLevel = subscriptionLevel;
    }

    public boolean isRecommended() {
        return isRecommended;
    }

    public void setRecommended(boolean recommended) {
        isRecommended = recommended;
    }

    /**
     * Returns the raw end date; isSubscribed interprets it as seconds.
     */
    public long isSubscriptionEndDate() {
        return subscriptionEndDate;
    }

    public void setSubscriptionEndDate(long subscriptionEndDate) {
        this.subscriptionEndDate = subscriptionEndDate;
    }

    public Integer getAttachmentDownloaded() {
        return attachmentDownloaded;
    }


    public List<ChapterDownloaded> getChapters() {
        // Lazily replaces a null list with an empty one, whereas getSections may return null.
        if (sections == null) {
            sections = new ArrayList<ChapterDownloaded>();
        }
        return sections;
    }

    public void setChapters(List<ChapterDownloaded> section) {
        this.sections = section;
    }

    public void setAttachmentDownloaded(Integer attachmentDownloaded) {
        this.attachmentDownloaded = attachmentDownloaded;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        // Any object that is not a ClassroomDownloaded, including null, is unequal;
        // otherClassroom.id must not be null.
        if (o instanceof ClassroomDownloaded) {
            ClassroomDownloaded otherClassroom = (ClassroomDownloaded) o;
            equals = otherClassroom.id.equals(this.id);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Hashes the decimal string of id, so two objects with equal ids hash alike, matching
        // equals.
        String idStr = Long.toString(id);
        return idStr.hashCode();
    }

    public void updateChapterFromStore() {
        // Replaces any chapters already held with a fresh load from the database for this id.
        sections = getChaptersForCurrentClassroom();
    }


    private List<ChapterDownloaded> getChaptersForCurrentClassroom() {
        // Uses the shared DbHandler, issuing one chapter query and then one lecture query per
        // chapter, so a classroom with 5 chapters makes 6 calls.
        List<ChapterDownloaded> chapterDownloadedList = DbHandler.getDbHandler().getChaptersDownloaded(id);
        for (ChapterDownloaded chapterDownloaded : chapterDownloadedList) {
            chapterDownloaded.lectures = DbHandler.getDbHandler().getStoredLecturesFor(chapterDownloaded.id);
        }
        return chapterDownloadedList;
    }

    public boolean isSubscribed() {
        // Treats subscriptionEndDate as seconds since the epoch and scales it to milliseconds
        // before comparing with the current time: a stored 2,000,000,000 becomes 2,000,000,000,000
        // ms, and the classroom counts as subscribed only while that is still in the future.
        return (subscriptionEndDate * 1000) > new Date().getTime();
    }

}
