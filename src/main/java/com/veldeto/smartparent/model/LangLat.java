package com.veldeto.smartparent.model;

/**
 * One map point of a bus route or of the live track, kept as the text the tracking server sent.
 * Live points also carry the time the bus was there ("yyyy-MM-dd HH:mm:ss").
 */
public class LangLat {

    private String longitude;
    private String latitude;
    private String lastTime;

    public LangLat(String longitude, String latitude) {
        this(longitude, latitude, "");
    }

    public LangLat(String longitude, String latitude, String lastTime) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.lastTime = lastTime;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
