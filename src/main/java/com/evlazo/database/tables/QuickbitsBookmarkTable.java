/*
 * Holds a bookmarked article as an ORMLite row in qbitBkmrkTable, mirroring QuickbitsArticleTable
 * column for column so either can be built from the other. Bits and questions are stored as
 * Java-serialized blobs, and the class is itself Serializable with a fixed serialVersionUID of 1.
 */
package com.evlazo.database.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlazo.models.quickbits.Bit;
import com.evlazo.models.quickbits.Question;
import com.evlazo.utils.DateTimeUtil;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName = "qbitBkmrkTable")
public class QuickbitsBookmarkTable implements Serializable {
    private static final long serialVersionUID = 1l;
    public static final String ID = "id";
    public static final String PUBLISHED_DATE = "pubDate";
    public static final String PUBLISHED_DATE_STR = "pub_date";
    @DatabaseField(id = true, canBeNull = false, index = true)
    public long id;
    @DatabaseField(canBeNull = true)
    public long examId;
    @DatabaseField(canBeNull = false)
    public String title;
    @DatabaseField(canBeNull = false)
    public String pub_date;
    @DatabaseField(canBeNull = true)
    public long pubDate;
    @DatabaseField(canBeNull = false, dataType = DataType.SERIALIZABLE)
    public ArrayList<Bit> bits;
    @DatabaseField(canBeNull = true, dataType = DataType.SERIALIZABLE)
    public ArrayList<Question> questions;

    public QuickbitsBookmarkTable() {
    }

    /**
     * Copies every column from the article; bits and questions become shared references, so edits
     * to either list show in both objects.
     */
    public QuickbitsBookmarkTable(QuickbitsArticleTable articleTable) {
        this.id = articleTable.id;
        this.examId = articleTable.examId;
        this.title = articleTable.title;
        this.pub_date = articleTable.pub_date;
        this.pubDate = articleTable.pubDate;
        this.bits = articleTable.bits;
        this.questions = articleTable.questions;
    }

    public int getTotalQuestionNum() {
        return this.questions == null ? 0 : questions.size();
    }

    /**
     * Fills pubDate from pub_date through DateTimeUtil only while it is 0; a stored nonzero value
     * is returned without parsing again.
     */
    public long getPublishedDateTime() {
        if (pubDate == 0)
            pubDate = DateTimeUtil.getDateFrom(this.pub_date);
        return pubDate;
    }

    /**
     * Sets isCorrect and answered to false on each question; a null list is skipped.
     */
    public void resetQuestions() {
        if (questions != null) {
            for (Question q : questions) {
                q.isCorrect = false;
                q.answered = false;
            }
        }
    }
}
