/*
 * Leaderboard actions: an initial load, and a retry of any request still pending.
 */
package com.drarobex.notes.ui.community;

public interface KnitLeaderboardPresenter {

    public void loadLeaders();

    public void refresh();

}
