/*
 * Holds one article as an ORMLite row in qbitArtTable, with its bits and questions each stored as
 * a Java-serialized blob in a single column. It converts to and from QuickbitsBookmarkTable by
 * copying field values, so the two end up sharing the same list objects rather than duplicates.
 */
package com.evlazo.database.tables;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.evlazo.models.quickbits.Bit;
import com.evlazo.models.quickbits.Question;
import com.evlazo.utils.DateTimeUtil;

import java.util.ArrayList;

@DatabaseTable(tableName = "qbitArtTable")
public class QuickbitsArticleTable {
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

    public QuickbitsArticleTable(QuickbitsBookmarkTable bookmarkTable) {
        this.id = bookmarkTable.id;
        this.examId = bookmarkTable.examId;
        this.title = bookmarkTable.title;
        this.pub_date = bookmarkTable.pub_date;
        this.pubDate = bookmarkTable.pubDate;
        this.bits = bookmarkTable.bits;
        this.questions = bookmarkTable.questions;
    }

    public QuickbitsArticleTable() {
    }

    public int getTotalQuestionNum() {
        return this.questions == null ? 0 : questions.size();
    }

    /**
     * Parses pub_date once and caches the result in pubDate; 0 means not yet parsed, so a parse
     * that yields 0 is retried on each call.
     */
    public long getPublishedDateTime() {
        if (pubDate == 0)
            pubDate = DateTimeUtil.getDateFrom(this.pub_date);
        return pubDate;
    }

    /**
     * Clears the answer flags in place; a bookmark built from this row shares the same Question
     * objects and is reset too.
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
