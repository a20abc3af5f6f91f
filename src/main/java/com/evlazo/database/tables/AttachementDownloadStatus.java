/*
 * Persists the download record for one attachment: its source url, local path, size, owning
 * lecture and classroom, and progress fields, with one table column per annotated field. The full
 * constructor fills every required column and generates a random UUID string for randomId, while
 * the empty constructor lets the ORM populate the object on load. checkDownloadStatus looks at the
 * stored path on disk and returns this record only when the file is present and readable, so
 * callers can treat null as not downloaded.
 */
package com.evlazo.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

@DatabaseTable(tableName = "AttachementDownloadStatus")
public class AttachementDownloadStatus implements DownloadState, Serializable {
	/**
	 * Column names for queries; each equals the name of the field it refers to.
	 */
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String ID_TYPE = "idType";
	public static final String LECTURE_ID = "lectureId";
	public static final String LECTURE_NAME = "lectureName";
	public static final String CLASSROOM_ID = "classroomId";
	public static final String STATUS = "status";

	public static final int CARD_NOT_FOUND = -1;
	/**
	 * The ID_ constants are codes stored in idType, which defaults to ID_LECTURE.
	 */
	public static final int ID_LECTURE = 0;
	public static final int ID_SECTION = 1;
	public static final int ID_CLASSROOM = 2;

	@DatabaseField(canBeNull = false)
	int idType = AttachementDownloadStatus.ID_LECTURE;

	@DatabaseField(canBeNull = false)
	int status = 0;

	@DatabaseField()
	int percentComplete = 0;

	@DatabaseField()
	boolean completed = false;

	@DatabaseField(id = true, index = true)
	long id;

	@DatabaseField(canBeNull = false)
	String name;

	@DatabaseField(canBeNull = false)
	long lectureId;

	@DatabaseField(canBeNull = false)
	String lectureName;

	@DatabaseField(canBeNull = false)
	long classroomId;

	/**
	 * Not annotated, so it is never written to the table, but as a non-transient field it is
	 * carried along in Java serialization.
	 */
	public ClassroomDownloaded classroomDownloaded;

	/**
	 * A required column; the empty constructor leaves it unset, so a record built that way needs
	 * setRandomId before it is saved.
	 */
	@DatabaseField(canBeNull = false)
	private String randomId;

	@DatabaseField(canBeNull = false)
	String completePath;

	@DatabaseField(canBeNull = false)
	String url;

	@DatabaseField(canBeNull = false)
	int sdcardNumber;

	@DatabaseField(canBeNull = false)
	long size;

	private static final long serialVersionUID = 1L;

	public AttachementDownloadStatus() {
	}

	public AttachementDownloadStatus(long id, String name, long lectureId, int idType, String lectureName, long classroomId, int status, String completePath,
									 String url, int sdcardNumber, long size) {
		super();
		this.id = id;
		this.name = name;
		this.idType = idType;
		this.lectureId = lectureId;
		this.lectureName = lectureName;
		this.classroomId = classroomId;
		this.status = status;
		// Every record built through this constructor gets a fresh random UUID, independent of id.
		randomId = UUID.randomUUID().toString();
		this.completePath = completePath;
		this.url = url;
		this.sdcardNumber = sdcardNumber;
		this.size = size;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getLectureId() {
		return lectureId;
	}

	public void setLectureId(long lectureId) {
		this.lectureId = lectureId;
	}

	public String getLectureName() {
		return lectureName;
	}

	public void setLectureName(String lectureName) {
		this.lectureName = lectureName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPercentComplete() {
		return percentComplete;
	}

	public void setPercentComplete(int percentComplete) {
		this.percentComplete = percentComplete;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public String getCompletePath() {
		return completePath;
	}

	public void setCompletePath(String completePath) {
		this.completePath = completePath;
	}

	public String getUrl() {
		// Returns an empty string instead of null, for example on a record made with the empty
		// constructor before any url is set.
		return url == null ? "" : url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getSdcardNumber() {
		return sdcardNumber;
	}

	public void setSdcardNumber(int sdcardNumber) {
		this.sdcardNumber = sdcardNumber;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getRandomId() {
		return randomId;
	}

	public void setRandomId(String randomId) {
		this.randomId = randomId;
	}

	public long getClassroomId() {
		return classroomId;
	}

	public void setClassroomId(long classroomId) {
		this.classroomId = classroomId;
	}

	public int getIdType() {
		return idType;
	}

	public void setIdType(int idType) {
		this.idType = idType;
	}

	public AttachementDownloadStatus checkDownloadStatus() {

		// Builds a File from getCompletePath(), which must not be null; a file that exists but
		// cannot be read counts the same as a missing one.
		File attachmentFile = new File(getCompletePath());
		if (!attachmentFile.exists() || !attachmentFile.canRead()) {
			// Attachments not downloaded
			return null;
		} else {
			return this;
		}
	}
}
