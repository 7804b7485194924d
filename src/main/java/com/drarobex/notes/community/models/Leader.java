/*
 * Plain holder for one leaderboard entry: rank, name, points and title, which LeaderAdapter shows,
 * plus a subtitle and image URL that have only setters. It has no JSON mapping or Parcelable
 * support, so callers build each Leader through its setters.
 */
package com.drarobex.notes.community.models;

public class Leader {

    private int rank;

    private String name;

    private String subtitle;

    private String imageUrl;

    private int points;

    private String title;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
