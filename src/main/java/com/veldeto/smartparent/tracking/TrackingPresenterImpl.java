/*
 * Drives the live-tracking screen. It loads a user's subscribed routes for a date from the local
 * routes repository or, when none are stored, from the remote route API. It then picks which route
 * to track and runs a LiveTrackingThread for it. start sets up the repositories, user id, auth
 * token and today's date that loading and tracking depend on. subscribe checks that the view's
 * selected date is today and calls loadRoutes, which either shows stored routes or sends a request
 * whose reply reaches responseCallback, gets stored, and is handed to the RouteUpdateCallBack.
 * subscribeMap compares the time of day with each route's start and end times to choose the route
 * whose thread to start, and stop ends the running thread.
 */
package com.veldeto.smartparent.tracking;

import android.content.Context;

import com.veldeto.smartparent.api.RouteApi;
import com.veldeto.smartparent.api.ServiceGenerator;
import com.veldeto.smartparent.callback.MapUpadateCallBack;
import com.veldeto.smartparent.callback.RouteUpdateCallBack;
import com.veldeto.smartparent.networkresource.LiveTrackingThread;
import com.veldeto.smartparent.utils.CommonMethod;
import com.veldeto.smartparent.utils.SubscribedRouteUtils;
import com.drarobex.notes.commons.database.Data.RoutesRepository;
import com.drarobex.notes.commons.database.Data.TrackingCoordinatesRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Route;
import com.drarobex.notes.commons.database.model.TrackingCoordinates;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Presenter for the live-tracking screen. start must run before loadRoutes, subscribe or
 * subscribeMap, because it sets up the repositories, userId, authToken, today, routesSorted and
 * routeApi.
 */
public class TrackingPresenterImpl implements TrackingPresenter {

    private static final String TAG = "Tracking Presenter";

    /**
     * Handles the reply to the getsubscribedroutes request sent by loadRoutes. It reads routeDate,
     * userId and routeUpdateCallback when the reply arrives, so loadRoutes must already have set
     * them.
     */
    Callback<Response> responseCallback = new Callback<Response>() {
        @Override
        public void success(Response response, Response response2) {
            UoloLogger.info(TAG, "success");
            UoloLogger.info(TAG, String.valueOf(response.getBody()));
            BufferedReader reader = null;
            StringBuilder sb = new StringBuilder();
            try {
                // The body stream is read line by line and joined without separators into one
                // string, which is then parsed as a JSON object.
                reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    String result = sb.toString();
                    UoloLogger.info(TAG, result);
                    // The fetched routes are stored for this user and date first, so the
                    // repository reads below see them. The routes used afterwards come from the
                    // repository, not from the JSON.
                    SubscribedRouteUtils.saveRoutes(new JSONObject(result),userId,routeDate, context);
                    // sortRoutes returns null for an empty list. For three or more routes, or two
                    // with equal start times, it returns routesSorted without refilling it. The
                    // null and size checks below cover those results.
                    List<Route> sortedRoutes = sortRoutes((ArrayList<Route>) routesRepository.getRoutesByDateAndUser(routeDate, userId));
                    ArrayList<Route> routes = (ArrayList<Route>) routesRepository.getRoutesByDateAndUser(routeDate, userId);

                    // There are three outcomes. Nothing stored gives "No Routes subscribed", a
                    // sortable list goes to the callback, and stored routes that sort to an empty
                    // list give "No live tracking".
                    if (routes.size() == 0) {
                        TrackingPresenterImpl.this.view.resetView();
                        TrackingPresenterImpl.this.view.showMessage("No Routes subscribed");
                        TrackingPresenterImpl.this.view.showView();
                    } else
                        //Display Map
                        if (sortedRoutes!=null && sortedRoutes.size()!=0) {

                            // Both sortRoutes calls fill the same routesSorted list, so the
                            // callback receives that shared list in start-time order.
                            routeUpdateCallback.onRoutesUpdate(sortRoutes(routes),routeDate);
                        }
                        else {
                            TrackingPresenterImpl.this.view.resetView();
                            TrackingPresenterImpl.this.view.showMessage("No live tracking");
                            TrackingPresenterImpl.this.view.showView();
                        }
                } catch (IOException e) {
                    UoloLogger.errorWithException(TAG, "IOException", e);
                    // Read and JSON errors are only logged and reported as a connection-error
                    // toast; the view's message is left as it was.
                    showConnectionError();
                } catch (JSONException e) {
                    UoloLogger.errorWithException(TAG, "JSONException", e);
                    showConnectionError();
                }
            } catch (IOException e) {
                UoloLogger.errorWithException(TAG, "IOException", e);
                showConnectionError();
            }

        }

        @Override
        public void failure(RetrofitError error) {
            UoloLogger.error(TAG, "failure");
            UoloLogger.error(TAG, String.valueOf(error));
            UoloLogger.info(TAG, error.getUrl());
            UoloLogger.info(TAG, "kind " + error.getKind().toString());
            if (error.getSuccessType() != null) {
                UoloLogger.info(TAG, "successType :" + error.getSuccessType().toString());
            } else {
                UoloLogger.error(TAG, "successType is null");
            }
            if (error.getResponse() != null) {
                UoloLogger.info(TAG, "error status: " + error.getResponse().getStatus());
                UoloLogger.info(TAG, "error reason: " + error.getResponse().getReason());
                int status = error.getResponse().getStatus();

            } else {
                UoloLogger.error(TAG, "response is null");
            }
            showConnectionError();
        }
    };

    /**
     * Date string of the last loadRoutes call; responseCallback stores and reads routes under this
     * date.
     */
    String routeDate;
    /**
     * Receiver for routes fetched from the server; loadRoutes sets it.
     */
    RouteUpdateCallBack routeUpdateCallback;
    private TrackingView view;
    private Context context;
    private RoutesRepository routesRepository;
    private UserRepository userRepository;
    private String userId;
    /**
     * Stays empty unless start finds the logged-in user in the repository, and while it is empty
     * loadRoutes does nothing.
     */
    private String authToken = "";
    /**
     * Shared output list of sortRoutes. Each sort clears and refills it, so lists returned earlier
     * change along with it.
     */
    private List<Route> routesSorted;
    /**
     * The two routes of a two-route day, kept from the last subscribeMap run.
     */
    private Route firstRoute;
    private Route secondRoute;

    private SimpleDateFormat dateFormat;

    private Date currentDate;
    /**
     * Fixed when start runs. It is not recomputed on later calls.
     */
    String today;

    /**
     * The only reference to the current tracking thread. subscribeMap stops it, if it is running,
     * before replacing it, and stop ends it.
     */
    private LiveTrackingThread liveTrackingThread;
    private User user;

    List<TrackingCoordinates> trackingCoordinates;
    TrackingCoordinatesRepository coordinatesRepository;


    RouteApi routeApi;


    /**
     * Only stores the view and context; start must run before the presenter is used.
     */
    public TrackingPresenterImpl(TrackingView view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void start() {

        // Each call to start builds new repositories over the context and recomputes today.
        routesRepository = new RoutesRepository(context);
        userRepository = new UserRepository(context);
        // The logged-in id is read from preferences, with an empty string when none is stored; in
        // that case loadRoutes skips all work.
        userId = CommonMethod.getPreference(context, "loggedInUserId", "");

        currentDate = new Date();
        // today becomes a yyyy-MM-dd string. subscribe and subscribeMap compare dates to it with
        // equals, so callers must pass the same form.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        today = dateFormat.format(currentDate);

        //get Auth Key
        if (userRepository.existsById(userId)) {
            user = userRepository.getUserById(userId);
            authToken = user.authtoken;
        }

        routesSorted = new ArrayList<Route>();


        trackingCoordinates = new ArrayList<TrackingCoordinates>();
        coordinatesRepository = new TrackingCoordinatesRepository(context);


        // The API client is built once here and reused by each loadRoutes request.
        routeApi = ServiceGenerator.createService(RouteApi.class, "https://app.tracking.example/");


    }

    /**
     * Shows routes for the date. Stored routes are displayed at once; otherwise they are requested
     * from the server and handled in responseCallback. The callback and date are saved first
     * because the reply reads them.
     */
    public void loadRoutes(RouteUpdateCallBack callback, final String date) {
        routeUpdateCallback= callback;
        routeDate = date;
        // With no user id or no token, nothing is loaded and the view is not updated.
        if (!userId.equals("") && !authToken.equals("")) {

            //Check if routes already exist in local database
            if (!routesRepository.existsByDateAndUser(date, userId)) {
                if (CommonMethod.isNetworkAvailable(context)) {

                    UoloLogger.info(TAG, date + "  " + userId + "  " + authToken);
                    // The request carries a last-sync JSON built by SubscribedRouteUtils, and the
                    // reply arrives later on responseCallback.
                    String lastSyncDate = SubscribedRouteUtils.buildLastSyncJson();
                    routeApi.getRoute("getsubscribedroutes",
                            userId, authToken, lastSyncDate, responseCallback);
                }
                else {
                    // Offline with nothing stored, the user gets a toast plus an in-view message.
                    CommonMethod.showNoInternetToast(context);
                    view.resetView();
                    view.showMessage("No Internet Connection");
                    view.showView();
                }
            } else {
               //load routes from local database
                ArrayList<Route> routes = (ArrayList<Route>) sortRoutes((ArrayList<Route>) routesRepository.getRoutesByDateAndUser(date, userId));
                ArrayList<Route> allRoutes = (ArrayList<Route>) routesRepository.getRoutesByDateAndUser(date, userId);

                if (routes.size() != 0 ) {
                    view.showRoutes(routes, date);
                }
                else  if(routes.size()==0 && allRoutes.size() != 0 ){
                    // If subscribed route exists for this date but no live tracking

                    view.resetView();
                    view.showMessage("No live tracking");
                    view.showView();
                }else {
                    view.resetView();
                    view.showMessage("No Routes subscribed");
                    view.showView();
                }
            }
        }
    }

    /**
     * Reads the stored routes for the given date and the logged-in user without sorting them.
     */
    public List<Route> getRoutesForDate(String currentDate) {

        ArrayList<Route> routes = (ArrayList<Route>) routesRepository.getRoutesByDateAndUser(currentDate, userId);

        return routes;
    }

    /**
     * Chooses which of today's routes to track by time of day and starts a LiveTrackingThread for
     * it, with updates going to the MapUpadateCallBack. For other dates it only resets and shows
     * the view.
     */
    @Override
    public void subscribeMap(MapUpadateCallBack callback, String date) {

       /*
        * Find the route which has to be displayed
        * */
        List<Route> routes = getRoutesForDate(date);
        // An empty list makes sortRoutes return null. The null checks below treat that like zero
        // routes, where nothing is shown.
        routes = sortRoutes(routes);
        final String selectedDate = date;

        //check if there is a live tracking for the date
        if (selectedDate.equals(today)) {

            if (routes != null && routes.size() == 2) {

                firstRoute = routes.get(0);
                secondRoute = routes.get(1);

                Calendar firstRouteStartTime = Calendar.getInstance();
                Calendar secondRouteStartTime = Calendar.getInstance();
                Calendar firstRouteEndTime = Calendar.getInstance();
                Calendar secondRouteEndTime = Calendar.getInstance();

                Calendar currentTime = Calendar.getInstance();

                String s = firstRoute.getStartTime();
                String t = secondRoute.getStartTime();
                String e2 = firstRoute.getEndTime();
                String e1 = secondRoute.getEndTime();

                // Start, end and current times are all parsed as HH:mm:ss with no date, so they
                // fall on the same day and compare by time of day only.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                Date strDate = new Date();


                String c = sdf.format(strDate);
                Date d1 = null;
                Date d2 = null;
                Date c1 = null;
                Date f1 = null;
                Date f2 = null;
                try {

                    d1 = sdf.parse(s);
                    d2 = sdf.parse(t);
                    c1 = sdf.parse(e2);
                    f1 = sdf.parse(e1);
                    f2 = sdf.parse(c);
                } catch (ParseException ex) {
                    UoloLogger.errorWithException(TAG, "ParseException", ex);
                }
                // The branches run in order: inside the first route, inside the second, in the gap
                // between them (first route), after the second ends (second route), and otherwise
                // before the first starts. Example with 07:00:00-08:00:00 and 15:00:00-16:00:00:
                // 07:30 and 12:00 track the first route, 15:30 and 18:00 track the second, and
                // 06:00 shows the start message.
                currentTime.setTime(f2);

                firstRouteStartTime.setTime(d1);

                secondRouteStartTime.setTime(d2);

                firstRouteEndTime.setTime(c1);

                // after and before are strict comparisons. At exactly 08:00:00 in the example,
                // every time check fails, so the start message is shown.
                secondRouteEndTime.setTime(f1);

                //Check to call first route Live Tracking Thread

                if (currentTime.after(firstRouteStartTime) && currentTime.before(firstRouteEndTime)) {


                    if (CommonMethod.isNetworkAvailable(context)) {
                        // A running thread is stopped before the new one is created, so the
                        // previous tracking ends before the replacement starts. A thread that is
                        // no longer running is simply replaced.
                        if (liveTrackingThread != null) {
                            if (liveTrackingThread.isRunning()) {
                                liveTrackingThread.stopTracking();
                                liveTrackingThread = null;
                            }

                        }
                        // The new thread tracks the first route, using the user's id and token,
                        // and reports through the map callback.
                        liveTrackingThread = new LiveTrackingThread(context, callback, userId, authToken, firstRoute);

                        if (getLiveTrackingThread() != null) {
                            if (getLiveTrackingThread().isRunning() == false) {
                                getLiveTrackingThread().start();
                            }
                        }
                    } else {
                        CommonMethod.showNoInternetToast(context);
                        view.showMessage("No Internet Connection");
                        view.showView();
                        view.resetView();
                    }


                }
                //Check to call second route Live Tracking Thread
                else if (currentTime.after(secondRouteStartTime) && currentTime.before(secondRouteEndTime)) {


                    if (CommonMethod.isNetworkAvailable(context)) {
                        if (liveTrackingThread != null) {
                            if (liveTrackingThread.isRunning()) {
                                liveTrackingThread.stopTracking();
                                liveTrackingThread = null;
                            }

                        }
                        liveTrackingThread = new LiveTrackingThread(context, callback, userId, authToken, secondRoute);

                        if (getLiveTrackingThread() != null) {
                            if (getLiveTrackingThread().isRunning() == false) {
                                getLiveTrackingThread().start();
                            }
                        }
                    } else {
                        CommonMethod.showNoInternetToast(context);
                        view.showMessage("No Internet Connection");
                        view.showView();
                        view.resetView();
                    }


                }

                //Check to call first route Live Tracking Thread
                else if (currentTime.after(firstRouteEndTime) && currentTime.before(secondRouteStartTime)) {

                    // Between the two routes the first route is still tracked, with the same
                    // thread setup as when it is in progress.
                    if (CommonMethod.isNetworkAvailable(context)) {
                        if (liveTrackingThread != null) {
                            if (liveTrackingThread.isRunning()) {
                                liveTrackingThread.stopTracking();
                                liveTrackingThread = null;
                            }

                        }
                        liveTrackingThread = new LiveTrackingThread(context, callback, userId, authToken, firstRoute);

                        if (getLiveTrackingThread() != null) {
                            if (getLiveTrackingThread().isRunning() == false) {
                                getLiveTrackingThread().start();
                            }
                        }
                    } else {
                        CommonMethod.showNoInternetToast(context);
                        view.showMessage("No Internet Connection");
                        view.showView();
                        view.resetView();
                    }

                }

                //Check to call second route Live Tracking Thread
                else if (currentTime.after(secondRouteEndTime)) {

                    // After the second route ends, a thread is still started for the second route.
                    if (CommonMethod.isNetworkAvailable(context)) {
                        if (liveTrackingThread != null) {
                            if (liveTrackingThread.isRunning()) {
                                liveTrackingThread.stopTracking();
                                liveTrackingThread = null;
                            }

                        }
                        liveTrackingThread = new LiveTrackingThread(context, callback, userId, authToken, secondRoute);

                        if (getLiveTrackingThread() != null) {
                            if (getLiveTrackingThread().isRunning() == false) {
                                getLiveTrackingThread().start();
                            }
                        }
                    } else {
                        CommonMethod.showNoInternetToast(context);
                        view.showMessage("No Internet Connection");
                        view.showView();
                        view.resetView();
                    }
                } else {
                    // Live tracking has not started before the first route

                    view.resetView();
                    // routes.get(0) is the earlier route after sorting. The first five characters
                    // of its start time are shown, so 07:00:00 gives "Bus route starts at
                    // 07:00".
                    String startTimeofBusRoute = routes.get(0).getStartTime();
                    String displayMessage = "Bus route starts at   " + startTimeofBusRoute.substring(0, 5);
                    view.showMessage(displayMessage);
                    view.showView();
                }
            }


            //For only one route
            else if (routes != null && routes.size() == 1) {

                // With one route, its start is compared with 12:00:00. Both halves then run the
                // same in-progress, ended and not-started checks against the current time.
                Calendar routeStartTime = Calendar.getInstance();
                Calendar zeroHour = Calendar.getInstance();

                Calendar routeEndTime = Calendar.getInstance();

                Calendar currentTime = Calendar.getInstance();

                String s = routes.get(0).getStartTime();
                String c = routes.get(0).getEndTime();


                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                Date strDate = new Date();


                String f = sdf.format(strDate);
                Date d1 = null;
                Date z1 = null;
                Date f1 = null;
                Date c1 = null;
                try {

                    d1 = sdf.parse(s);
                    c1 = sdf.parse(c);
                    f1 = sdf.parse(f);
                    // With the 24-hour HH pattern, 12:00:00 is noon.
                    z1 = sdf.parse("12:00:00");


                } catch (ParseException ex) {
                    UoloLogger.errorWithException(TAG, "ParseException", ex);
                }

                zeroHour.setTime(z1);
                routeStartTime.setTime(d1);
                currentTime.setTime(f1);
                routeEndTime.setTime(c1);


                Route currentRoute = routes.get(0);

                // check if the Route starts before noon
                if (routeStartTime.before(zeroHour)) {

                    // In progress or ended, both cases start a thread for the route. Offline, only
                    // a toast is shown, with no in-view message, unlike the two-route case.
                    if (currentTime.after(routeStartTime) && currentTime.before(routeEndTime)) {
                        // Bus Route is in progress, Live Tracking Thread is called

                        if (CommonMethod.isNetworkAvailable(context)) {
                            if (liveTrackingThread != null) {
                                if (liveTrackingThread.isRunning()) {
                                    liveTrackingThread.stopTracking();
                                    liveTrackingThread = null;
                                }
                            }
                            liveTrackingThread = new LiveTrackingThread(context, callback, userId, authToken, routes.get(0));

                            if (getLiveTrackingThread() != null) {
                                if (getLiveTrackingThread().isRunning() == false) {
                                    getLiveTrackingThread().start();
                                }
                            }
                        } else {
                            CommonMethod.showNoInternetToast(context);
                        }
                    }
                    // Live Tracking finished, i.e, Bus Route has already ended
                    else if (currentTime.after(routeEndTime)) {

                        if (CommonMethod.isNetworkAvailable(context)) {
                            if (liveTrackingThread != null) {
                                if (liveTrackingThread.isRunning()) {
                                    liveTrackingThread.stopTracking();
                                    liveTrackingThread = null;
                                }

                            }
                            liveTrackingThread = new LiveTrackingThread(context, callback, userId, authToken, routes.get(0));

                            if (getLiveTrackingThread() != null) {
                                if (getLiveTrackingThread().isRunning() == false) {
                                    getLiveTrackingThread().start();
                                }
                            }

                        } else {
                            CommonMethod.showNoInternetToast(context);
                        }
                    }

                    // Live Tracking has not started before the first route
                    else {

                        // Not started yet: a start of 07:15:00 checked at 06:50:00 shows "Bus
                        // route starts at   07:15".
                        view.resetView();
                        String startTimeofBusRoute = routes.get(0).getStartTime();
                        String displayMessage = "Bus route starts at   " + startTimeofBusRoute.substring(0, 5);
                        view.showMessage(displayMessage);
                        view.showView();

                    }


                }
                //Check if route starts after noon
                if (routeStartTime.after(zeroHour)) {

                    // This block is a separate if, not an else. A start of exactly 12:00:00 is
                    // neither before nor after noon, so neither block runs for it.
                    if (currentTime.after(routeStartTime) && currentTime.before(routeEndTime)) {
                        // Bus Route is in progress, Live Tracking Thread is called

                        if (CommonMethod.isNetworkAvailable(context)) {
                            if (liveTrackingThread != null) {
                                if (liveTrackingThread.isRunning()) {
                                    liveTrackingThread.stopTracking();
                                    liveTrackingThread = null;
                                }
                            }
                            liveTrackingThread = new LiveTrackingThread(context, callback, userId, authToken, routes.get(0));

                            if (getLiveTrackingThread() != null) {
                                if (getLiveTrackingThread().isRunning() == false) {
                                    getLiveTrackingThread().start();
                                }
                            }
                        } else {
                            CommonMethod.showNoInternetToast(context);
                        }
                    }
                    // Live Tracking finished, i.e, Bus Route has already ended
                    else if (currentTime.after(routeEndTime)) {

                        if (CommonMethod.isNetworkAvailable(context)) {
                            if (liveTrackingThread != null) {
                                if (liveTrackingThread.isRunning()) {
                                    liveTrackingThread.stopTracking();
                                    liveTrackingThread = null;
                                }
                            }
                            liveTrackingThread = new LiveTrackingThread(context, callback, userId, authToken, routes.get(0));

                            if (getLiveTrackingThread() != null) {
                                if (getLiveTrackingThread().isRunning() == false) {
                                    getLiveTrackingThread().start();
                                }
                            }

                        } else {
                            CommonMethod.showNoInternetToast(context);
                        }
                    }

                    // Live Tracking has not started before the first route
                    else {

                        view.resetView();
                        String startTimeofBusRoute = routes.get(0).getStartTime();
                        String displayMessage = "Bus route starts at   " + startTimeofBusRoute.substring(0, 5);
                        view.showMessage(displayMessage);
                        view.showView();

                    }


                }

            }
            else
            {
                //No live tracking
            }
        } else {
            // For other dates the view is only reset and shown, with no message and no thread.
            view.resetView();
            view.showView();
        }
    }

    /**
     * Returns 1 when the first route starts earlier, 2 when it starts later, 3 when both start at
     * the same HH:mm:ss time, and 0 for an empty list. A non-empty list must hold at least two
     * routes, since index 1 is read.
     */
    public int compareStartTimes(List<Route> currentRoutes) {
        int routesConsidered = 0;
        if (currentRoutes.size() != 0) {
            UoloLogger.info(TAG, "Inside Display Map , Inside Route List");

            Calendar firstRouteStartTime = Calendar.getInstance();
            Calendar secondRouteStartTime = Calendar.getInstance();

            Calendar currentTime = Calendar.getInstance();

            String s = currentRoutes.get(0).getStartTime();
            String t = currentRoutes.get(1).getStartTime();

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            Date strDate = new Date();


            String c = sdf.format(strDate);
            Date d1 = null;
            Date d2 = null;
            Date c1 = null;
            try {

                d1 = sdf.parse(s);
                d2 = sdf.parse(t);
                c1 = sdf.parse(c);
            } catch (ParseException ex) {
                UoloLogger.errorWithException(TAG, "ParseException", ex);
            }
            currentTime.setTime(c1);

            firstRouteStartTime.setTime(d1);
            secondRouteStartTime.setTime(d2);
            // Example: starts of 15:00:00 and 07:00:00 give 2, so sortRoutes puts the second route
            // first.
            if (firstRouteStartTime.before(secondRouteStartTime))
                routesConsidered = 1;
            else if (firstRouteStartTime.after(secondRouteStartTime))
                routesConsidered = 2;
            else if (firstRouteStartTime.equals(secondRouteStartTime))
                routesConsidered = 3;
        }
        return routesConsidered;
    }

    /**
     * Orders one or two routes by start time into the shared routesSorted list and returns that
     * list, or returns null for an empty input. For two equal starts, or for three or more routes,
     * routesSorted is returned as it stood after the previous call.
     */
    public List<Route> sortRoutes(List<Route> currentRoutes) {

        if (!currentRoutes.isEmpty()) {
            if (currentRoutes.size() == 1) {
                routesSorted.clear();
                routesSorted.add(currentRoutes.get(0));
            } else if (currentRoutes.size() == 2) {
                // compareStartTimes may run twice here, parsing the times again each time. A
                // result of 3 leaves routesSorted untouched.
                if (compareStartTimes(currentRoutes) == 1) {
                    routesSorted.clear();
                    routesSorted.add(currentRoutes.get(0));
                    routesSorted.add(currentRoutes.get(1));
                } else if (compareStartTimes(currentRoutes) == 2) {
                    routesSorted.clear();
                    routesSorted.add(currentRoutes.get(1));
                    routesSorted.add(currentRoutes.get(0));
                }

            }
            return routesSorted;
        } else {
            return null;
        }
    }

    /**
     * Entry point from the view. It shows "Loading Map...", then for today's date loads routes
     * through loadRoutes, with the RouteUpdateCallBack receiving any fetched routes. Other dates
     * get a message instead.
     */
    @Override
    public void subscribe(RouteUpdateCallBack routeUpdateCallback, MapUpadateCallBack callback) {


        String date = view.getSelectedDate();
        view.resetView();
        view.showMessage("Loading Map...");
        view.showView();
        UoloLogger.info(TAG, date + "  " + today);
        // Only today's date goes on to loadRoutes, so subscribe never loads routes for another
        // date.
        if (date.equals(today)) {
            view.showMessage("Loading Map...");
            view.showView();
            loadRoutes(routeUpdateCallback, date);

        } else {
            view.resetView();
            view.showMessage("No Live tracking for selected date.");
            view.showView();
        }
    }

    /**
     * Shown only as a toast; callers leave the view's message unchanged.
     */
    private void showConnectionError() {
        String connectionErrorMessage = "Unable to connect to server";
        CommonMethod.showToast(context, connectionErrorMessage);
    }

    /**
     * Ends the thread only if it is running, then drops the reference. A thread that has already
     * stopped stays referenced.
     */
    @Override
    public void stop() {
        if (liveTrackingThread != null) {
            if (liveTrackingThread.isRunning()) {
                liveTrackingThread.stopTracking();
                liveTrackingThread = null;
            }

        }
    }
    /**
     * Returns the current tracking thread, or null before one is created and after a running one
     * is stopped.
     */
    public LiveTrackingThread getLiveTrackingThread() {
        return liveTrackingThread;
    }


}
