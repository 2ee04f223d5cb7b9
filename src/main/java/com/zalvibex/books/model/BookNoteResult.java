/*
 * Plain holder for a parsed response, with a getter and setter per field and no defaults, so a
 * caller reaches the notes through getResult().getList() and must allow for null at either step.
 */
package com.zalvibex.books.model;

import java.util.List;

/**
 * Response with a string state and a page of public notes in result.list.
 */
public class BookNoteResult {

    private String state;

    private BookNoteList result;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public BookNoteList getResult() {
        return result;
    }

    public void setResult(BookNoteList result) {
        this.result = result;
    }

    /**
     * A wrapper whose only field is the list; the setter stores the list it is given, not a copy.
     */
    public static class BookNoteList {

        private List<BookNote> list;

        public List<BookNote> getList() {
            return list;
        }

        public void setList(List<BookNote> list) {
            this.list = list;
        }
    }
}
