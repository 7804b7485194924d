/*
 * Holds the fields of one feed item. Only the type is set by the constructor. Title, summary,
 * image URL, action URL and footer start null and are filled in through setters, so a reader must
 * expect any of them to be unset.
 */
package com.drarobex.notes.communication;

public class FeedEvent {

    private String title;

    private String summary;

    private String imageUrl;

    private String actionUrl;

    private String footer;

    /**
     * The only field the constructor sets, and the only one with no setter, so it never changes
     * after construction.
     */
    private int type;

    public FeedEvent(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public int getType() {
        return type;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }
}
