package com.zalvibex.books.model;

/**
 * Response wrapper with a string state and the user's profile as result.
 */
public class UserProfileJson {

    private String state;

    private UserProfile result;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public UserProfile getResult() {
        return result;
    }

    public void setResult(UserProfile result) {
        this.result = result;
    }
}
