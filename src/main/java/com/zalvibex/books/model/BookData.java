/*
 * Pairs a response state string with an AllBooks result, in the same shape as Abook; toString
 * embeds the result's own text form.
 */
package com.zalvibex.books.model;

public class BookData {

    private String state;

    private AllBooks result;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public AllBooks getResult() {
        return result;
    }

    public void setResult(AllBooks result) {
        this.result = result;
    }

	@Override
	public String toString() {
		return "BookData{state='" + state + "', result=" + result + "}";
	}
}
