package com.drarobex.notes.commons.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One point of a bus route as tracked for a day. Columns are queried by these exact names
 * (TrackingCoordinatesRepository), "langitude" included.
 */
@DatabaseTable(tableName = "tracking_coordinates")
public class TrackingCoordinates {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String userId;
    @DatabaseField
    private String routeId;
    @DatabaseField
    private String date;
    @DatabaseField
    private String langitude;
    @DatabaseField
    private String latitude;
    @DatabaseField
    private String lastTime;

    /**
     * ORMLite builds objects from rows with this constructor.
     */
    public TrackingCoordinates() {
    }

    public TrackingCoordinates(String userId, String routeId, String date, String langitude, String latitude, String lastTime) {
        this.userId = userId;
        this.routeId = routeId;
        this.date = date;
        this.langitude = langitude;
        this.latitude = latitude;
        this.lastTime = lastTime;
    }

    public String getLastTime() {
        return lastTime;
    }
}
