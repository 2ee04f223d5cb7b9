package com.zalvibex.books.model;

/**
 * A chapter of a course (id, no, name) or a resource of a chapter (res_* and name). The ids are
 * Strings because they travel as String intent extras.
 */
public class Resource {

    private String id; //章节id

    private String no; //章节号

    private String name;

    private String res_type; //book|video|audio|classroom|homework|test|hyperlink

    private String res_id; //资源id，书籍时为书的id

    private String res_url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRes_type() {
        return res_type;
    }

    public void setRes_type(String res_type) {
        this.res_type = res_type;
    }

    public String getRes_id() {
        return res_id;
    }

    public void setRes_id(String res_id) {
        this.res_id = res_id;
    }

    public String getRes_url() {
        return res_url;
    }

    public void setRes_url(String res_url) {
        this.res_url = res_url;
    }
}
