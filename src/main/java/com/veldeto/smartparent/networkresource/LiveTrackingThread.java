/*
 * Runs a polling loop on its own thread that sends a livetrack request through ModifiedJsonParser,
 * rebuilds the route and tracking point lists from each reply, stores every point through
 * TrackingCoordinatesRepository and writes the reply's status fields into the route through
 * RoutesRepository. What handleResponse stores on one pass shapes the next request, because
 * buildRequestJson reads the latest stored coordinates, hasTrackingData and the route's routeEnd
 * to decide what to send. Point lists reach the callback through a Handler, and one final
 * onMapUpdate is posted when the loop exits. stopTracking clears keepRunning and interrupts the
 * thread if it is in the loop.
 */
package com.veldeto.smartparent.networkresource;

import android.content.Context;
import android.os.Handler;

import com.veldeto.smartparent.callback.MapUpadateCallBack;
import com.veldeto.smartparent.model.LangLat;
import com.drarobex.notes.commons.database.Data.RoutesRepository;
import com.drarobex.notes.commons.database.Data.TrackingCoordinatesRepository;
import com.drarobex.notes.commons.database.model.Route;
import com.drarobex.notes.commons.database.model.TrackingCoordinates;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the live-tracking endpoint every 45 s on its own thread, stores the returned points, and
 * posts them to the callback until stopTracking() is called, the thread is interrupted, or the stored
 * route's routeEnd reads 2.
 */
public class LiveTrackingThread extends Thread {

    /**
     * Volatile so that a false written by stopTracking on another thread is seen by the loop at
     * its next check.
     */
    volatile boolean keepRunning = true;
    JSONObject response;
    Context context;
    ModifiedJsonParser jsonParser;
    String url;
    String userId;
    String token;
    ArrayList<LangLat> routePoints;
    ArrayList<LangLat> trackingPoints;
    TrackingCoordinates lastCoordinates;
    TrackingCoordinatesRepository trackingCoordinatesRepository;
    RoutesRepository routesRepository;
    Route route;
    MapUpadateCallBack callback;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * callbacks run there and construction must happen on a thread that has a Looper.
     */
    private Handler handler=new Handler();
    /**
     * Set true on each loop pass and false only after the loop ends; stopTracking interrupts only
     * while this is true.
     */
    private volatile boolean running=false;
    /**
     * Starts true; handleResponse sets it false when a reply's dataJson array is empty, which
     * makes the next request send -1 for pubid, sid and lasttime.
     */
    private boolean hasTrackingData;
    private final String logTag="Live Tracking Thread";

    public LiveTrackingThread(Context context, MapUpadateCallBack callback,String userId,String token, Route route){
        this.context=context;
        this.userId=userId;
        this.token=token;
        this.route=route;
        jsonParser=new ModifiedJsonParser(this.context);
        url="https://app.tracking.example/notesv3/operate";
        routePoints=new ArrayList<>();
        trackingPoints=new ArrayList<>();
        trackingCoordinatesRepository=new TrackingCoordinatesRepository(context);
        routesRepository=new RoutesRepository(context);
        hasTrackingData=true;
        this.callback=callback;
        // Loaded once here, then reloaded by buildRequestJson before every request.
        lastCoordinates=trackingCoordinatesRepository.getLatestCoordinates(this.userId,route.getRouteId(),route.getDate());
    }

    public void run(){

        // keepRunning is checked after each blocking step (request, parse, before sleep) so stopTracking()
        // takes effect without waiting out the 45 s.
        while(true) {
            UoloLogger.info(logTag,"in loop");
            if (!keepRunning) { UoloLogger.info(logTag,"break called");break;}
            running=true;
            // postRequest returns null on any failure, and then the pass skips handling and only
            // sleeps before the next try.
            response = jsonParser.postRequest(url, "livetrack", userId,token, buildRequestJson());
            UoloLogger.info(logTag,buildRequestJson().toString());
            // Breaking here, like the other break paths, still posts the final onMapUpdate and
            // clears running.
            if (!keepRunning) { UoloLogger.info(logTag,"break called");break;}
            if(response!=null){
                handleResponse(response);
                if (!keepRunning) { UoloLogger.info(logTag,"break called");break;}
                // The Runnable reads the shared lists when it runs, not when it is posted, and
                // keepRunning may have been cleared by then, in which case it sends onMapUpdate
                // instead of the points.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (keepRunning) {
                            callback.onPointsUpdate(routePoints, trackingPoints);
                        } else {
                            callback.onMapUpdate();
                        }
                    }
                });
            }
            if (!keepRunning) { UoloLogger.info(logTag,"break called");break;}
            try {
                // 45000 ms is 45 s between polls; stopTracking() interrupts this sleep through the catch
                // below.
                sleep(45000);
            } catch (InterruptedException e) {
                // An interrupt that arrives earlier in the pass leaves the thread's interrupted
                // flag set, so sleep throws at once and the loop still ends here.
                UoloLogger.errorWithException(logTag,"InterruptedException",e);
                UoloLogger.info(logTag,"break the loop");
                break;
            }
            // The route is reread after each sleep; handleResponse stored the reply's routeEnd
            // into it, and a value of 2 ends polling.
            Route route1=routesRepository.getRoute(route.getDate(),route.getUserId(),route.getRouteId());
            if(Integer.parseInt(route1.getRouteEnd()) == 2){
                break;
            }
        }
        // Posted on every way out of the loop, so the callback always gets one closing
        // onMapUpdate.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapUpdate();
            }
        });
        running=false;
    }

    public boolean isRunning() {return running;}

    public void stopTracking() {
        keepRunning=false;
        if (isRunning()) {
            interrupt();
        }
    }

    /**
     * Chooses the values to send: with hasTrackingData false, or with no stored coordinates,
     * pubid, sid and lasttime are all -1; with coordinates and routeEnd other than "1" it sends
     * the stored last time and the route's pubId and sId; with routeEnd "1" it deletes every
     * stored coordinate and sends -1 for all three.
     */
    private String buildRequestJson() {
        JSONObject json = new JSONObject();
        try {
            final Date date=new Date();
            String lastTime="-1";
            String sid="-1";
            String pubid="-1";
            lastCoordinates=trackingCoordinatesRepository.getLatestCoordinates(userId,route.getRouteId(),route.getDate());
            // The route is looked up by the current date in yyyy-MM-dd form, while the coordinates
            // above use the date held in this.route.
            SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
            String date1=df.format(date);
            // This local route shadows the field for the rest of the method.
            Route route=routesRepository.getRoute(date1,userId,this.route.getRouteId());
            String routeId=route.getRouteId();
            if(!hasTrackingData){
                sid="-1";pubid="-1";lastTime="-1";
            }
            else if(lastCoordinates!=null){
                if(!route.getRouteEnd().equals("1")) {
                    lastTime = lastCoordinates.getLastTime();
                    pubid=route.getPubId();sid=route.getsId();
                }
                else{
                    trackingCoordinatesRepository.deleteAllCoordinates();
                    pubid=sid=lastTime="-1";
                }
            }
            json.accumulate("pubid", pubid);
            json.accumulate("routeid", routeId);
            json.accumulate("sid", sid);
            json.accumulate("lasttime", lastTime);
        } catch (JSONException e) {
            UoloLogger.info(logTag,"buildJson JSONException"+e);
        }
        return json.toString();
    }

    /**
     * Both lists are cleared first so they hold only this reply's points; when there is no
     * "response" key they stay empty, and run still posts them.
     */
    public void handleResponse(JSONObject response){

        UoloLogger.info(logTag,response.toString());
        routePoints.clear();
        trackingPoints.clear();
        if (response == null || !response.has("response")) {
            return;
        }
        try {
            routesRepository.getRoute(route.getDate(),route.getUserId(),route.getRouteId());
            JSONObject responseJson = response.getJSONObject("response").getJSONObject("data");
            if(responseJson!=null){
                String sid = responseJson.getString("sid");
                String lastRecordTime = responseJson.getString("recordcount");
                String status=responseJson.getString("routeEnd");
                String bbId=responseJson.getString("pubId");
                // recordcount is stored in the lastRecordTime slot; routeEnd stored here is what
                // run compares with 2 and buildRequestJson compares with "1".
                routesRepository.updateRoute(route.getRouteId(),route.getUserId(),route.getDate(),sid,bbId,lastRecordTime,status);

                // Route points are saved with an empty last time.
                JSONArray routePointsArray=responseJson.getJSONArray("routePoints");
                if(routePointsArray.length()!=0) {
                    for (int d = 0; d < routePointsArray.length(); d++) {
                        JSONObject data = routePointsArray.getJSONObject(d);
                        String longitude = data.getString("lng");
                        String latitude = data.getString("lat");
                        LangLat latLng = new LangLat(longitude, latitude);
                        routePoints.add(latLng);
                        TrackingCoordinates coordinates = new TrackingCoordinates(route.getUserId(), route.getRouteId(), route.getDate(), longitude, latitude, "");
                        trackingCoordinatesRepository.insertCoordinates(coordinates);
                    }
                }

                JSONArray dataJson = responseJson.getJSONArray("dataJson");
                if(dataJson.length() != 0) {
                    hasTrackingData = true;
                    for (int j = 0; j <dataJson.length() ; j++) {
                        JSONObject data = dataJson.getJSONObject(j);
                        String longitude = data.getString("lng");
                        String latitude = data.getString("lat");
                        String lastTime = data.getString("lasttime");
                        // Each lasttime must contain a space, because time[1] is read.
                        final String[] time = lastTime.split(" ");
                        final String date = time[0];
                        final String Time = time[1];
                        LangLat latLng = new LangLat(longitude, latitude, lastTime);
                        trackingPoints.add(latLng);
                        // Only the last point is checked against storage, and only before it is
                        // inserted. Example: three points whose last one is already stored: the
                        // first two are inserted, deleteAllCoordinates removes them, both lists
                        // are cleared, and the last point is inserted again, leaving one stored
                        // row.
                        if(j==dataJson.length() -1){
                            lastCoordinates=trackingCoordinatesRepository.getLatestCoordinates(userId,route.getRouteId(),route.getDate());
                            // The last point is already stored: reset stored coordinates and drop this update
                            boolean isLatest=trackingCoordinatesRepository.existsCoordinates(userId,route.getRouteId(),route.getDate(),lastTime,longitude,latitude);
                            if(isLatest){
                                trackingCoordinatesRepository.deleteAllCoordinates();
                                UoloLogger.info(logTag,"Data exist");
                                trackingPoints.clear();
                                routePoints.clear();
                            }else{
                                UoloLogger.info(logTag,"Data doesn't exist");
                            }
                        }
                        TrackingCoordinates coordinates=new TrackingCoordinates(route.getUserId(),route.getRouteId(),route.getDate(),longitude,latitude,lastTime);
                        trackingCoordinatesRepository.insertCoordinates(coordinates);
                    }
                }
                else{
                    // An empty dataJson flips the next request to all -1 values.
                    hasTrackingData=false;
                }
            }
        } catch (JSONException e) {
            UoloLogger.errorWithException(logTag,"JSONException",e);
        }

    }
}
