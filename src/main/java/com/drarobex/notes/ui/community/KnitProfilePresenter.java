/*
 * Profile actions: an initial load, and a refresh used for retries and events.
 */
package com.drarobex.notes.ui.community;

public interface KnitProfilePresenter {

    public void loadProfile();

    public void refresh();

}
