package com.zalvibex.books.model;

/**
 * Response wrapper whose result is kept as the JSON text of the nested object, so callers parse
 * it again with the type they need.
 */
public class BaseMode {

    private String state;

    private String result;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
