/*
 * Screen operations the tracking presenter calls: reading the selected date, showing messages or
 * routes, and resetting or showing the view.
 */
package com.veldeto.smartparent.tracking;

import com.drarobex.notes.commons.database.model.Route;

import java.util.List;

public interface TrackingView {
    public String getSelectedDate();
    public void showMessage(String message);
    public void resetView();
    public void showView();

    void showRoutes(List<Route> routes, String date);
}
