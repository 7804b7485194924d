/*
 * Screen operations the leaderboard presenter drives: layout state switches, showing the leaders,
 * and two contexts, one used to build requests and one used to check connectivity.
 */
package com.drarobex.notes.ui.community;

import android.content.Context;

import com.drarobex.notes.community.models.Leader;

import java.util.List;

public interface KnitLeaderboardView {

    public void showLoading();

    public void showLeaders(List<Leader> leaders);

    public Context getViewContext();

    public Context getAppContext();

    public void showContent();

    public void showOffline();

    public void showServerError();
}
