/*
 * Builds the sync request for subscribed routes and stores the routes from the reply.
 * buildLastSyncJson always asks with lastsyncts set to -1. saveRoutes uses RoutesRepository to
 * insert each route from response.RouteList that the repository does not already hold for that
 * parent, student and route id.
 */
package com.veldeto.smartparent.utils;

import android.content.Context;

import com.drarobex.notes.commons.database.Data.RoutesRepository;
import com.drarobex.notes.commons.database.model.Route;
import com.drarobex.notes.commons.utils.UoloLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribedRouteUtils {

    public static String buildLastSyncJson() {
        JSONObject jsonLastSyncTsReq = new JSONObject();
        try {
            // On a fresh object, accumulate acts like put, so the result is {"lastsyncts":"-1"}.
            jsonLastSyncTsReq.accumulate("lastsyncts", "-1");
        } catch (JSONException e) {
            UoloLogger.info("Subscribed Route Utils", "buildJson JSONException" + e);
        }
        return jsonLastSyncTsReq.toString();
    }

    public static void saveRoutes(JSONObject response, String studentId, String parentId, Context context) {
        JSONArray routeList;
        UoloLogger.info("Subscribed Route Utils", studentId + "  " + parentId);
        RoutesRepository routeRepo = new RoutesRepository(context);

        // A null response, or one without RouteList, stores nothing.
        if (response != null) {
            try {
                JSONObject jsonResponse = response.getJSONObject("response");
                if (jsonResponse.has("RouteList")) {
                    routeList = jsonResponse.getJSONArray("RouteList");
                    if (routeList.length() != 0) {
                        // getString throws JSONException when id, name, start or end is missing.
                        // That ends the loop, and routes already inserted stay in place.
                        for (int i = 0; i < routeList.length(); i++) {
                            JSONObject jsonRouteObj = routeList.getJSONObject(i);
                            String routeId = jsonRouteObj.getString("id");
                            String routeName = jsonRouteObj.getString("name");
                            String startDate = jsonRouteObj.getString("start");
                            String endDate = jsonRouteObj.getString("end");

                            boolean hasRoute = routeRepo.existsByDateUserAndRoute(parentId, studentId,routeId);
                            // A route that already exists is left as it is, so its name and dates
                            // are never updated here.
                            if (!hasRoute) {
                                Route routeObj = new Route(routeId, routeName, startDate, endDate, studentId, parentId);
                                routeRepo.insertRoute(routeObj);
                                UoloLogger.info("Subscribed Route Utils", routeId + "  " + routeName + "  " + studentId + "  " + parentId);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                UoloLogger.errorWithException("Subscribed Route Utils", "JSONException",e);
            }
        }
    }
}
