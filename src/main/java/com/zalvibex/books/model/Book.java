package com.zalvibex.books.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

/**
 * A book (or a course list item) as sent by the server, and the row kept for downloaded books.
 * The server fields are stored too, so a book read back from the database can fill the details
 * page offline. downloadStatus and downloadTime are local only; percent, needUpdate and material
 * are not stored.
 */
@DatabaseTable
public class Book {

    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String seq_id; //分页用的游标
    @DatabaseField
    private String name;
    @DatabaseField
    private String thumb; //封面地址
    @DatabaseField
    private String file; //书籍下载地址，""表示服务器已删除
    @DatabaseField
    private String file_time; //文件版本，不同表示需要更新
    @DatabaseField
    private String author;
    @DatabaseField
    private String description; //HTML
    @DatabaseField
    private String publisher;
    @DatabaseField
    private String publication_date;
    @DatabaseField
    private String language;
    @DatabaseField
    private String downloads; //下载次数
    /**
     * Stored as a serialized ArrayList, since ORMLite cannot store a List column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> tag;
    @DatabaseField
    private String favorite_id; //"0"表示未收藏
    /**
     * Column names used by DataBaseHelper queries, keep them as they are.
     */
    @DatabaseField
    private String downloadStatus; //unload waiting loading pause loaded
    @DatabaseField
    private long downloadTime;

    private String material; //课程的教材数量
    private String percent; //下载百分比
    private boolean needUpdate; //书架上显示更新标记

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSeq_id() {
        return seq_id;
    }

    public void setSeq_id(String seq_id) {
        this.seq_id = seq_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getFile_time() {
        return file_time;
    }

    public void setFile_time(String file_time) {
        this.file_time = file_time;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPublication_date() {
        return publication_date;
    }

    public void setPublication_date(String publication_date) {
        this.publication_date = publication_date;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDownloads() {
        return downloads;
    }

    public void setDownloads(String downloads) {
        this.downloads = downloads;
    }

    public ArrayList<String> getTag() {
        return tag;
    }

    public void setTag(ArrayList<String> tag) {
        this.tag = tag;
    }

    public String getFavorite_id() {
        return favorite_id;
    }

    public void setFavorite_id(String favorite_id) {
        this.favorite_id = favorite_id;
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    /**
     * Local file name under the Books directory: the part of the download address after its last
     * "/", for example "http://host/files/books/12_20240301.pdf" gives "12_20240301.pdf". Null
     * when there is no download address.
     */
    public String getLoadingNameFromUrl() {
        if (file == null) {
            return null;
        }
        return file.substring(file.lastIndexOf("/") + 1);
    }
}
