package com.zalvibex.books.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A reading record that failed to upload, kept until the next upload succeeds. See ReadRecord for
 * the form that is sent.
 */
@DatabaseTable
public class BookReadRecord {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int res_id; //书的id
    @DatabaseField
    private long date_start;
    @DatabaseField
    private long date_end;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRes_id() {
        return res_id;
    }

    public void setRes_id(int res_id) {
        this.res_id = res_id;
    }

    public long getDate_start() {
        return date_start;
    }

    public void setDate_start(long date_start) {
        this.date_start = date_start;
    }

    public long getDate_end() {
        return date_end;
    }

    public void setDate_end(long date_end) {
        this.date_end = date_end;
    }
}
