/*
 * Plain holder for a parsed response, with a getter and setter per field and no defaults, so a
 * caller reaches the bookmarks through getResult().getList() and must allow for null at either
 * step.
 */
package com.zalvibex.books.model;

import java.util.List;

/**
 * Response with a string state and the bookmark list of a book in result.list.
 */
public class BookMarkResult {

    private String state;

    private BookMarkList result;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public BookMarkList getResult() {
        return result;
    }

    public void setResult(BookMarkList result) {
        this.result = result;
    }

    /**
     * A wrapper whose only field is the list; the setter stores the list it is given, not a copy.
     */
    public static class BookMarkList {

        private List<Bookmark> list;

        public List<Bookmark> getList() {
            return list;
        }

        public void setList(List<Bookmark> list) {
            this.list = list;
        }
    }
}
