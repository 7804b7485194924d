package com.veldeto.smartparent.callback;

import com.drarobex.notes.commons.database.model.Route;

import java.util.List;

/**
 * Receives the bus routes the parent is subscribed to for a day (yyyy-MM-dd), sorted by start
 * time.
 */
public interface RouteUpdateCallBack {

    void onRoutesUpdate(List<Route> routes, String selectedDate);
}
