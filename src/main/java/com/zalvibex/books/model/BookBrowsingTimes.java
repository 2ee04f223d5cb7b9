package com.zalvibex.books.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One book view that failed to upload, kept until the next upload succeeds.
 */
@DatabaseTable
public class BookBrowsingTimes {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String bookId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }
}
