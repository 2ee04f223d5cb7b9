package com.zalvibex.books.model;

/**
 * Response to adding or deleting bookmarks and notes: result.id holds the server ids, in the
 * order the items were sent.
 */
public class IdsResult {

    private String state;

    private Ids result;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Ids getResult() {
        return result;
    }

    public void setResult(Ids result) {
        this.result = result;
    }

    public static class Ids {

        private int[] id;

        public int[] getId() {
            return id;
        }

        public void setId(int[] id) {
            this.id = id;
        }
    }
}
