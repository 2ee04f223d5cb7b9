package com.zalvibex.books.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One finished download whose count failed to upload; the row is deleted by id once it is sent.
 */
@DatabaseTable
public class DownloadCount {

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
