/*
 * Plain holder for the signed-in user's login name, full name and avatar address; each is a String
 * with a getter and setter, no validation, and null until set.
 */
package com.zalvibex.books.model;

/**
 * The signed-in user.
 */
public class UserProfile {

    private String userName;

    private String fullname;

    private String image; //头像地址

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
