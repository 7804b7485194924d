package com.drarobex.notes.commons.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The Route model for storing information about all routes data
 */
@DatabaseTable(tableName = "route")
public class Route {

    /**
     * No field is marked id = true, so the table has no ORMLite id column. DAO calls that work by
     * id, such as queryForId or update, cannot be used here; rows must be found by query instead.
     * Every column, times and coordinates included, is a String, so ORDER BY compares text: "10"
     * sorts before "9".
     */
    @DatabaseField
    public String routeId;
    @DatabaseField
    public String routeName;
    @DatabaseField
    public String startTime;
    @DatabaseField
    public String endTime;
    @DatabaseField
    public String userId;
    @DatabaseField
    public String date;
    @DatabaseField
    public String startLang;
    @DatabaseField
    public String endLang;
    @DatabaseField
    public String startLat;
    @DatabaseField
    public String endLat;
    @DatabaseField
    public String sId;
    @DatabaseField
    public String pubId;
    @DatabaseField
    public String recordCount;
    @DatabaseField
    public String routeEnd;


    /**
     * Constructor for Route
     */
    public Route() {

    }

    /**
     * Constructor for Route
     * @param routeId The routeId
     * @param routeName The routeName
     * @param startTime The startTime
     * @param endTime The endTime
     * @param userId The userId
     * @param date The date
     */
    public Route(String routeId, String routeName, String startTime, String endTime, String userId, String date) {
        // The no-arg constructor leaves every field null. This one fills all remaining columns
        // with fixed defaults, so only the six arguments can be null.
        this.routeId = routeId;
        this.routeName = routeName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.userId = userId;
        this.date = date;
        // Coordinates start as empty strings. Parsing "" as a number throws, so check for empty
        // before converting them.
        this.startLang = "";
        this.endLang = "";
        this.startLat = "";
        this.endLat = "";
        // sId and pubId start as "-1" and the two counters below as "0". All are numeric text, so
        // a fresh route's values parse as integers without error.
        this.sId = "-1";
        this.pubId = "-1";
        this.recordCount = "0";
        this.routeEnd = "0";
    }

    /**
     * Returns the routeId
     * @return The routeId
     */
    public String getRouteId() {
        return routeId;
    }

    /**
     * Sets the routeId
     * @param routeId The routeId
     */
    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    /**
     * Getter for routeName
     * @return The routeName
     */
    public String getRouteName() {
        return routeName;
    }

    /**
     * Sets the routeName
     * @param routeName The routeName
     */
    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    /**
     * Returns the startTime
     * @return The startTime
     */
    public String getStartTime() {
        return startTime;
    }

    /**
     * Sets the startTime
     * @param startTime The startTime
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * Returns the endTime
     * @return The endTime
     */
    public String getEndTime() {
        return endTime;
    }

    /**
     * Sets the endTime
     * @param endTime The endTime
     */
    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * Getter for userId
     * @return The userId
     */
    public String getUserId() {
        return userId;
    }

    /** Sets the userId
     * @param userId for userId to be set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns the date for route
     * @return The date for route
     */
    public String getDate() {
        return date;
    }

    /**
     * Sets the date for route
     * @param date The date for route
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns the startLang
     * @return The startLang
     */
    public String getStartLang() {
        return startLang;
    }

    /**
     * Sets the startLang
     * @param startLang The startLang
     */
    public void setStartLang(String startLang) {
        this.startLang = startLang;
    }

    /**
     * Gets the startLat
     * @return The startLat
     */
    public String getStartLat() {
        return startLat;
    }

    /**
     * Sets the startLat
     * @param startLat The startLat
     */
    public void setStartLat(String startLat) {
        this.startLat = startLat;
    }

    /**
     * Returns the endLang
     * @return The endLang
     */
    public String getEndLang() {
        return endLang;
    }

    /**
     * Sets the endLang
     * @param endLang The endLang
     */
    public void setEndLang(String endLang) {
        this.endLang = endLang;
    }

    /**
     * Getter for endLat
     * @return The endLat
     */
    public String getEndLat() {
        return endLat;
    }

    /**
     * Sets the endLat
     * @param endLat The endLat
     */
    public void setEndLat(String endLat) {
        this.endLat = endLat;
    }

    /**
     * Getter for sId
     * @return The sId
     */
    public String getsId() {
        return sId;
    }

    /**
     * Sets sId for route
     * @param sId The sId
     */
    public void setsId(String sId) {
        this.sId = sId;
    }

    /**
     * Getter for pubId
     * @return The pubId
     */
    public String getPubId() {
        return pubId;
    }

    /**
     * Sets pubId for route
     * @param pubId The pubId
     */
    public void setPubId(String pubId) {
        this.pubId = pubId;
    }

    /** Getter for recordCount
     *
     * @return The recordCount
     */
    public String getRecordCount() {
        return recordCount;
    }

    /**
     * Sets recordCount for route
     * @param recordCount The recordCount
     */
    public void setRecordCount(String recordCount) {
        this.recordCount = recordCount;
    }

    /**
     * Getter for routeEnd
     * @return The routeEnd
     */
    public String getRouteEnd() {
        return routeEnd;
    }

    /**
     * Sets the routeEnd
     * @param routeEnd The routeEnd
     */
    public void setRouteEnd(String routeEnd) {
        this.routeEnd = routeEnd;
    }
}
