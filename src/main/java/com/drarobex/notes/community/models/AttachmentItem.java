/*
 * Plain holder for one attachment's title, URL, thumbnail URL and integer size, set and read
 * through getters and setters, with no JSON mapping or Parcelable support.
 */
package com.drarobex.notes.community.models;

public class AttachmentItem {

    private String title;
    private String url;
    private String thumbnailUrl;
    private int size;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
