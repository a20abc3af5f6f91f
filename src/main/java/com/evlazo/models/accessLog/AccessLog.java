/*
 * Builds a serializable playback-usage record from a downloaded lecture, its classroom and the
 * current user. The record captures ids, playback positions and timestamps, the access token and a
 * device id. getInstance is the only way to create one, and it loads the user itself. generateHash
 * must be called afterwards to fill the hash, which is a SHA-256 digest of a key constant followed
 * by selected fields in sorted key order.
 */
package com.evlazo.models.accessLog;

import android.content.Context;

import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.ClassroomDownloaded;
import com.evlazo.database.tables.LectureDownloadStatus;
import com.evlazo.database.tables.UserData;
import com.evlazo.utils.AppUtils;
import com.evlazo.utils.DeviceUtils;
import com.evlazo.utils.Sha256;
import com.evlazo.utils.UrlConstants;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class AccessLog implements Serializable {

    public static final String POST_KEY = "accessLogs";
    private static final String APP_NAME = "ANDROID";
    private static final long serialVersionUID = 1L;
    private static final Integer IGNORE_USAGE = 1;

    private long userId;
    private String email;
    private String token;
    private boolean isProfessor;
    private long lectureId;
    private long classroomId;
    private long subjectId;
    private long sectionId;
    private long examId;
    private long ownerId;
    private boolean isPublic;
    private boolean ignoreUsage;
    private String subscriptionLevel;
    private long startPosition;
    private long stopPosition;
    private long startTime;
    private long stopTime;
    /**
     * Creation time in milliseconds. It is one of the fields fed into the hash.
     */
    private long t;
    private String appName;
    private String deviceId;
    private String hash;

    /**
     * Loads the current user through UserData.getUser(context) and passes the other arguments
     * straight through. The returned log has no hash until generateHash is called.
     */
    public static AccessLog getInstance(LectureDownloadStatus lecture, ClassroomDownloaded classroomDownloaded,
                                         long startPosition, long stopPosition, long startTimeStamp, long stopTimeStamp,
                                         Context context) {

        AccessLog accessLog = new AccessLog(lecture, classroomDownloaded, UserData.getUser(context), startPosition,
                stopPosition, startTimeStamp, stopTimeStamp, context);

        return accessLog;
    }

    private AccessLog(LectureDownloadStatus lecture, ClassroomDownloaded classroomDownloaded, UserData userData,
                      Long startPosition, Long stopPosition, long startTimeStamp,
                      long stopTimeStamp, Context context) {

        userId = userData.getId();
        email = userData.getEmailAddresses();
        token = AppUtils.ACCESS_TOKEN;
        // The user counts as professor only when the classroom's professor id equals the user's
        // id.
        isProfessor = classroomDownloaded.getProfessor().getId() == userData.getId().longValue();
        lectureId = lecture.getLectureId();
        classroomId = classroomDownloaded.getId();
        subjectId = classroomDownloaded.subject.id;
        sectionId = lecture.getSectionId();
        examId = classroomDownloaded.exam.id;
        ownerId = classroomDownloaded.getProfessor().getId();
        isPublic = lecture.isPublic;
        // Looks the classroom up again in the local database by the lecture's classroom id, not by
        // the classroomDownloaded argument. If it is not found, usage is ignored and the
        // subscription level is an empty string.
        ClassroomDownloaded cd = DbHandler.getDbHandler().getClassroomDownloadedForId(lecture.getClassroomId());
        ignoreUsage = (cd == null) ? true : cd.isIgnoreUsage();
        subscriptionLevel = (cd == null) ? "" : cd.getSubscriptionLevel();
        this.startPosition = startPosition;
        this.stopPosition = stopPosition;
        this.startTime = startTimeStamp;
        this.stopTime = stopTimeStamp;
        // Set at construction, so a log built later carries a later t and therefore a different
        // hash, even when every other field matches.
        t = System.currentTimeMillis();
        appName = APP_NAME;
        deviceId = DeviceUtils.getUniqueDeviceId(context);
    }

    public void generateHash() {
        // Stores the digest on the record. There are no setters, so the hashed fields cannot
        // change after this call.
        hash = generateHash(this);
    }

    private static String generateHash(AccessLog accessLog) {
        // A TreeMap sorts keys alphabetically, so the signed string always lists fields in the
        // same order, whatever order they are put in. Lecture id, section id, positions, start and
        // stop times, isPublic, appName and deviceId are left out of the hash.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("classroomId", String.valueOf(accessLog.getClassroomId()));
        // String.valueOf turns a null email or token into the text "null", so a null value still
        // produces a hash.
        params.put("email", String.valueOf(accessLog.getEmail()));
        params.put("examId", String.valueOf(accessLog.getExamId()));
        params.put("ignoreUsage", String.valueOf(accessLog.getIgnoreUsage()));
        params.put("isProfessor", String.valueOf(accessLog.getIsProfessor()));
        params.put("ownerId", String.valueOf(accessLog.getOwnerId()));
        params.put("subjectId", String.valueOf(accessLog.getSubjectId()));
        params.put("subscriptionLevel", String.valueOf(accessLog.getSubscriptionLevel()));
        params.put("t", String.valueOf(accessLog.getT()));
        params.put("token", String.valueOf(accessLog.getToken()));
        params.put("userId", String.valueOf(accessLog.getUserId()));

        // The string starts with the key constant and then appends "&name=value" for each entry,
        // for example "<key>&classroomId=7&email=...", so the first separator follows the key
        // directly.
        StringBuilder stringBuilder = new StringBuilder(UrlConstants.ACCESS_LOG_SECRET_KEY);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            stringBuilder.append("&");
            stringBuilder.append(entry.getKey());
            stringBuilder.append("=");
            stringBuilder.append(entry.getValue());
        }

        // The digest of the joined string, computed by Sha256.getSha256.
        return Sha256.getSha256(stringBuilder.toString());
    }

    /**
     * The Long and Boolean getters box primitive fields, so they never return null.
     */
    public Long getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public Boolean getIsProfessor() {
        return isProfessor;
    }

    public Long getLectureId() {
        return lectureId;
    }

    public Long getClassroomId() {
        return classroomId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public Long getExamId() {
        return examId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public Boolean getIsPublic() {
        return isPublic;
    }

    public Boolean getIgnoreUsage() {
        return ignoreUsage;
    }

    public String getSubscriptionLevel() {
        return subscriptionLevel;
    }

    public Long getStartPosition() {
        return startPosition;
    }

    public Long getStopPosition() {
        return stopPosition;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public String getHash() {
        return hash;
    }

    public Long getT() {
        return t;
    }

    public String getAppName() {
        return appName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Prints every field, including the token and the hash.
     */
    @Override
    public String toString() {
        return "AccessLog{" +
                "userId=" + userId +
                ", email='" + email + '\'' +
                ", token='" + token + '\'' +
                ", isProfessor=" + isProfessor +
                ", lectureId=" + lectureId +
                ", classroomId=" + classroomId +
                ", subjectId=" + subjectId +
                ", examId=" + examId +
                ", ownerId=" + ownerId +
                ", isPublic=" + isPublic +
                ", ignoreUsage=" + ignoreUsage +
                ", subscriptionLevel='" + subscriptionLevel + '\'' +
                ", startPosition=" + startPosition +
                ", stopPosition=" + stopPosition +
                ", startTime=" + startTime +
                ", stopTime=" + stopTime +
                ", hash='" + hash + '\'' +
                ", t=" + t +
                ", appName='" + appName + '\'' +
                ", deviceId='" + deviceId + '\'' +
                '}';
    }
}
