package com.drarobex.notes.commons.database.communication;

/**
 * Posted on the EventBus for App to send to analytics. Type 1 is an item event (category,
 * action, item and the user), type 2 a screen hit.
 */
public class AnalyticsEvent {

    private String name;
    private String itemCategory;
    private String level;
    private String userId;
    private int type;

    public AnalyticsEvent(String name, int type) {
        this.name = name;
        this.type = type;
    }

    /**
     * The action names the event; the category and the item go with it.
     */
    public AnalyticsEvent(String category, String action, String item, String customLabel, String userId, int type) {
        this.name = action;
        this.itemCategory = category;
        this.level = item;
        this.userId = userId;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getItemCategory() {
        return itemCategory;
    }

    public String getLevel() {
        return level;
    }

    public String getUserId() {
        return userId;
    }

    public int getType() {
        return type;
    }
}
