package com.zalvibex.books.model;

/**
 * Error response; only the state is read ("ERROR").
 */
public class ResultError {

    private String state;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
