/*
 * Holds a response state string together with a single Book result; toString prints both, using
 * Book's own toString for the result.
 */
package com.zalvibex.books.model;

public class Abook {
    private String state;
    private Book result;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Book getResult() {
        return result;
    }

    public void setResult(Book result) {
        this.result = result;
    }

	@Override
	public String toString() {
		return "Abook{state='" + state + "', result=" + result + "}";
	}
}
