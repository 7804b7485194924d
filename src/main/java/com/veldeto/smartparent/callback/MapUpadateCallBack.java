package com.veldeto.smartparent.callback;

import com.veldeto.smartparent.model.LangLat;

import java.util.ArrayList;

/**
 * Receives the results of a live bus-tracking poll: the planned route points and the live points
 * of the bus, or a plain "nothing to show" when the trip has no data.
 */
public interface MapUpadateCallBack {

    void onMapUpdate();

    void onPointsUpdate(ArrayList<LangLat> routePoints, ArrayList<LangLat> livePoints);
}
