package com.zalvibex.books.model;

import java.util.List;

/**
 * A page of books. total is a numeric string, while total_all is a number.
 */
public class AllBooks {

    private List<Book> list;

    private String total;

    private int total_all;

    public List<Book> getList() {
        return list;
    }

    public void setList(List<Book> list) {
        this.list = list;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public int getTotal_all() {
        return total_all;
    }

    public void setTotal_all(int total_all) {
        this.total_all = total_all;
    }
}
