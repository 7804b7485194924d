/*
 * Calls made by the tracking fragment: start when its view is built, subscribe on resume, stop on
 * pause or destroy, and subscribeMap after routes arrive.
 */
package com.veldeto.smartparent.tracking;

import com.veldeto.smartparent.callback.MapUpadateCallBack;
import com.veldeto.smartparent.callback.RouteUpdateCallBack;

public interface TrackingPresenter {
    void start();
    void stop();
    void subscribe(RouteUpdateCallBack routeCallback, MapUpadateCallBack mapUpadateCallBack);
    void subscribeMap(MapUpadateCallBack mapUpadateCallBack, String selectedDate);
}
