/*
 * Screen driven by the profile presenter; getContext feeds request building and getViewContext
 * feeds the network check.
 */
package com.drarobex.notes.ui.community;

import android.content.Context;

import com.google.gson.JsonObject;

public interface KnitProfileView {

    public void showProfile(JsonObject result);

    public void showLoading();

    public void hideLoading();

    public void showNetworkError();

    public void showServerError();

    public Context getContext();

    public Context getViewContext();
}
