/*
 * Plain bean holding one note's book id, page, file_time and content. BookNoteManage fills one per
 * note, and fastjson serializes the list, so the underscore getter names become the JSON keys.
 */
package com.zalvibex.books.model;

/**
 * 用来转换书签、笔记为JSON字符串的类
 */
public class BookmarkAndNoteJson {

	private String book_id;
	
	private int page;
	
	private String file_time;
	
	private String content;

	public String getBook_id() {
		return book_id;
	}

	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getFile_time() {
		return file_time;
	}

	public void setFile_time(String file_time) {
		this.file_time = file_time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
