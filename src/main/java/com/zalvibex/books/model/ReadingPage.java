package com.zalvibex.books.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The last page read in a book, one row per book id.
 */
@DatabaseTable
public class ReadingPage {

    @DatabaseField(id = true)
    private String bookId;
    @DatabaseField
    private int pageNum; //从0开始的页码

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
}
