/*
 * Plain holder for one course's header data, with a getter and setter per field and no logic or
 * checks, so any field left unset reads as null.
 */
package com.zalvibex.books.model;

/**
 * Course header shown above the chapter list. Every field is shown with TextView.setText, so all
 * of them stay Strings.
 */
public class Course {

    /**
     * The course's id as text; nothing here parses or checks its format.
     */
    private String course_id;

    private String course_name;

    private String thumb; //课程封面地址

    private String admin_fullname; //老师姓名

    /**
     * A count kept as text, like every field here; parse it before doing any arithmetic or
     * comparison with it.
     */
    private String admin_course_count;

    /**
     * Also a count kept as text, so "10" sorts before "9" if these strings are ever compared
     * directly.
     */
    private String admin_favorite_count;

    public String getCourse_id() {
        return course_id;
    }

    public void setCourse_id(String course_id) {
        this.course_id = course_id;
    }

    public String getCourse_name() {
        return course_name;
    }

    public void setCourse_name(String course_name) {
        this.course_name = course_name;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getAdmin_fullname() {
        return admin_fullname;
    }

    public void setAdmin_fullname(String admin_fullname) {
        this.admin_fullname = admin_fullname;
    }

    public String getAdmin_course_count() {
        return admin_course_count;
    }

    public void setAdmin_course_count(String admin_course_count) {
        this.admin_course_count = admin_course_count;
    }

    public String getAdmin_favorite_count() {
        return admin_favorite_count;
    }

    public void setAdmin_favorite_count(String admin_favorite_count) {
        this.admin_favorite_count = admin_favorite_count;
    }
}
