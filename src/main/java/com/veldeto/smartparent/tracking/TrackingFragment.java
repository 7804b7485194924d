/*
 * Shows a bus tracking screen for the student selected in the host activity: a map of live points
 * plus panels with a status message and a route start time. onAttach takes the host and student,
 * onCreate builds the presenter, and onCreateView inflates or reuses the view, starts the
 * presenter, binds the widgets and sets up the map. From onResume to onPause the presenter feeds
 * two callbacks. The route callback calls showRoutes, which picks a status from the time of day
 * and then asks the presenter for map points for the given date. The map callback draws those
 * points as markers once the map has arrived from getMapAsync.
 */
package com.veldeto.smartparent.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.veldeto.smartparent.R;
import com.veldeto.smartparent.callback.MapUpadateCallBack;
import com.veldeto.smartparent.callback.RouteUpdateCallBack;
import com.veldeto.smartparent.model.LangLat;
import com.veldeto.smartparent.smartparent.SmartParentView;
import com.drarobex.notes.commons.database.model.Route;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TrackingFragment extends Fragment implements TrackingView{

    private final String logTag = "Tracking Fragment";
    MapView mapView;
    /**
     * Null until getMapAsync delivers the map, which happens some time after initMap; until then
     * drawMarkers skips every point.
     */
    GoogleMap googleMap;
    RelativeLayout route1Layout,route3Layout;
    ArrayList<LatLng> latLngs;
    TextView route1TimeText;
    TextView messageText;
    TextView busMessageText;
    /**
     * Refreshed from the host in onAttach, onCreateView and onResume, so it follows a change of
     * student between those calls.
     */
    String subscriberId;
    SmartParentView parentView;
    /**
     * Held per fragment instance, so the inflated view is reused if a later inflate fails.
     */
    private View rootView;
    /**
     * Application context from onAttach; onCreateView and initViews read resources and font assets
     * through it, so the fragment must be attached first.
     */
    private Context appContext;
    Bundle savedState;
    LinearLayout mapLayout;
    ImageView route1Button;
    static int resetCount;
    private TrackingPresenter presenter;

    /**
     * Read from resources in onCreateView and used as the fill colour of the numbered markers.
     */
    private int primaryColor;
    private Typeface regularFont;
    private Typeface boldFont;
    private Typeface semiBoldFont;
    /**
     * Static, so it is shared by all instances; drawMarkers only ever adds 10 to it, and labels
     * keep counting up across calls and fragments.
     */
    static int markerLabel;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
        // Only a host that implements SmartParentView supplies a student and receives error
        // notices; otherwise parentView stays null and every use of it is guarded.
        if (activity instanceof SmartParentView) {
            parentView = (SmartParentView)activity;
            if (parentView.getSelectedStudent() != null) {
                this.subscriberId = parentView.getSelectedStudent();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, before any view exists, so onCreateView can call
        // start on it.
        presenter = new TrackingPresenterImpl(this, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the reused view is detached from its old container
        // first.
        if (rootView != null) {
            // A reused view may still be attached to the container of the previous view creation.
            ViewGroup parent = (ViewGroup)rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.activity_tracking_layout, container, false);
        } catch (InflateException e) {
            // keep the previously inflated view
        }
        if (parentView != null && parentView.getSelectedStudent() != null) {
            subscriberId = parentView.getSelectedStudent();
        }

        // Must run after onAttach, because appContext is set there.
        this.primaryColor = appContext.getResources().getColor(R.color.primaryColor);

        // Runs before the widgets are bound, so the presenter starts before any callback can reach
        // the view.
        presenter.start();
        savedState = savedInstanceState;
        initViews();
        initMap(savedInstanceState);
        showView();
        // Placeholder text that stays until a callback replaces it.
        showMessage("Connecting server...");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (parentView != null && parentView.getSelectedStudent()!=null)
            subscriberId = parentView.getSelectedStudent();
        // New callback objects are built on each resume; presenter.stop in onPause ends the feed,
        // so updates only arrive while the fragment is resumed.
        presenter.subscribe(new RouteUpdate(), new Map1Update());
        // The MapView has no lifecycle of its own, so each fragment lifecycle event is forwarded
        // to it.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        UoloLogger.info(logTag, "onPause called");
        presenter.stop();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        // The map is released before the fragment's view goes away.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        UoloLogger.info(logTag, "onDestroy called");
        super.onDestroy();
        // Also stops the presenter here, not only in onPause.
        presenter.stop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    public void initViews() {
        mapView = (MapView)rootView.findViewById(R.id.mapView);
        route1Layout = (RelativeLayout)rootView.findViewById(R.id.route1_layout_id);
        route3Layout = (RelativeLayout)rootView.findViewById(R.id.route3_layout_id);
        route1TimeText = (TextView)rootView.findViewById(R.id.route1time);
        messageText = (TextView)rootView.findViewById(R.id.route_message_id);
        busMessageText = (TextView)rootView.findViewById(R.id.display_bus_message);
        mapLayout = (LinearLayout)rootView.findViewById(R.id.mapView1_layout_id);
        route1Button = (ImageView)rootView.findViewById(R.id.route1_button);

        AssetManager am = appContext.getAssets();

        // The size is read in pixels from a dimension resource and set with COMPLEX_UNIT_PX, so
        // the density conversion is not applied a second time.
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, appContext.getResources().getDimension(R.dimen.text_size_16sp));
        regularFont = Typeface.createFromAsset(am,"fonts/Dosis/Dosis-Regular.ttf");
        boldFont = Typeface.createFromAsset(am,"fonts/Dosis/Dosis-Bold.ttf");
        semiBoldFont = Typeface.createFromAsset(am,"fonts/Dosis/Dosis-SemiBold.ttf");
    }

    public void initMap(Bundle savedInstanceState) {
        try {
            // A failure here is only logged; setup still continues.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            UoloLogger.errorWithException(logTag, "Exception", e);
        }

        resetCount = 0;
        route1TimeText.setTypeface(regularFont);
        messageText.setTypeface(regularFont);

        try {
            mapView.onCreate(savedInstanceState);
            // Called at once so the map starts drawing even if this runs after the fragment has
            // already resumed.
            mapView.onResume();

            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    TrackingFragment.this.googleMap = googleMap;

                    // Initial camera position
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(21, 78), 0));
                }
            });

            latLngs = new ArrayList<LatLng>();
        } catch (Exception e) {
            // Any failure while setting up the MapView is reported to the host as a lost
            // connection.
            notifyParentError();
        }
    }

    @Override
    public void showRoutes(List<Route> routes, String selectedDate){
        // An empty list resets the route panel and shows a message, with no map subscription.
        if (routes.size()==0) {
            resetView();
            showMessage("No Routes subscribed");
            showView();
        } else {
            if (routes.size()==2) {
                // Log the route times
                for (int i=0; i<routes.size(); i++){
                    UoloLogger.info(logTag, routes.get(i).getRouteId()+"  "+routes.get(i).getStartTime()+"  "+routes.get(i).getEndTime());
                }

                // Only the time of day is parsed, so every parsed Date falls on the same base day,
                // and now is formatted and parsed again to land on that day too; the comparisons
                // below therefore look only at clock times.
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");

                Calendar cal1 = Calendar.getInstance();
                String t1 = routes.get(0).getStartTime();
                Date d1 = null;
                try {
                    d1 = sdf2.parse(t1);
                } catch (ParseException parseException) {
                    UoloLogger.errorWithException(logTag, "ParseException", parseException);
                }
                cal1.setTime(d1);
                UoloLogger.info(logTag, "Route 1 Start Time " + cal1.getTime().toString());

                Calendar cal2 = Calendar.getInstance();
                String t2 = routes.get(0).getEndTime();
                Date d2 = null;
                try {
                    d2 = sdf2.parse(t2);
                } catch (ParseException parseException) {
                    UoloLogger.errorWithException(logTag, "ParseException", parseException);
                }
                cal2.setTime(d2);
                UoloLogger.info(logTag, "Route 1 End Time " + cal2.getTime().toString());

                Calendar cal3 = Calendar.getInstance();
                String t3 = routes.get(1).getStartTime();
                Date d3 = null;
                try {
                    d3 = sdf2.parse(t3);
                } catch (ParseException parseException) {
                    UoloLogger.errorWithException(logTag, "ParseException", parseException);
                }
                cal3.setTime(d3);
                UoloLogger.info(logTag, "Route 2 Start Time " + cal3.getTime().toString());

                Calendar cal4 = Calendar.getInstance();
                String t4 = routes.get(1).getEndTime();
                Date d4 = null;
                try {
                    d4 = sdf2.parse(t4);
                } catch (ParseException parseException) {
                    UoloLogger.errorWithException(logTag, "ParseException", parseException);
                }
                cal4.setTime(d4);
                UoloLogger.info(logTag, "Route 2 End Time " + cal4.getTime().toString());

                Calendar cal5 = Calendar.getInstance();
                String timeNow = sdf2.format(new Date());

                Date dayTime = null;
                try {
                    dayTime = sdf2.parse(timeNow);
                } catch (ParseException parseException) {
                    UoloLogger.errorWithException(logTag, "ParseException", parseException);
                }
                cal5.setTime(dayTime);

                // Branches are tried in order and the first match wins. Example: routes
                // 07:00:00–08:30:00 and 14:00:00–15:30:00. At 07:45:00 the first branch gives LEFT
                // HOME with 07:00:00. At 10:00:00 the first four fail and the fifth gives LEFT
                // HOME with 07:00:00. At 16:00:00 the eighth gives LEFT School with 14:00:00.
                // Before both start times no branch matches, and both texts keep their earlier
                // values.
                if (cal5.after(cal1) && cal5.before(cal2) && cal1.before(cal3)) {
                    busMessageText.setText("LEFT HOME");
                    route1TimeText.setText(routes.get(0).getStartTime());
                } else if (cal5.after(cal1) && cal5.before(cal2) && cal1.after(cal3)) {
                    busMessageText.setText("LEFT SCHOOL");
                    route1TimeText.setText(routes.get(0).getStartTime());
                } else if (cal5.after(cal3) && cal5.before(cal4) && cal3.before(cal1)) {
                    busMessageText.setText("LEFT HOME");
                    route1TimeText.setText(routes.get(1).getStartTime());
                } else if (cal5.after(cal3) && cal5.before(cal4) && cal3.after(cal1)) {
                    busMessageText.setText("LEFT SCHOOL");
                    route1TimeText.setText(routes.get(1).getStartTime());
                } else if (cal5.after(cal1) && cal5.before(cal3) && cal1.before(cal3)) {
                    busMessageText.setText("LEFT HOME");
                    route1TimeText.setText(routes.get(0).getStartTime());
                } else if (cal5.after(cal3) && cal5.before(cal1) && cal3.before(cal1)) {
                    busMessageText.setText("LEFT HOME");
                    route1TimeText.setText(routes.get(1).getStartTime());
                } else if (cal5.after(cal1) && cal5.after(cal3) && cal1.after(cal3)) {
                    busMessageText.setText("LEFT School");
                    route1TimeText.setText(routes.get(0).getStartTime());
                } else if (cal5.after(cal1) && cal5.after(cal3) && cal1.before(cal3)) {
                    busMessageText.setText("LEFT School");
                    route1TimeText.setText(routes.get(1).getStartTime());
                }
            } else if (routes.size()==1) {
                Calendar cal1 = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();
                String t1 = routes.get(0).getStartTime();
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
                Date d1 = null;
                Date d2 = null;
                try {
                    d1 = sdf2.parse(t1);
                    d2 = sdf2.parse("12:00:00");
                } catch (ParseException parseException) {
                    UoloLogger.errorWithException(logTag, "ParseException", parseException);
                }
                cal2.setTime(d2);
                route1TimeText.setText(routes.get(0).getStartTime());
                cal1.setTime(d1);
                if (cal1.before(cal2)) {
                    busMessageText.setText("LEFT HOME");
                } else if (cal1.after(cal2)) {
                    busMessageText.setText("LEFT SCHOOL");
                }
            }
            // Reached for any non-empty list, so with more than two routes no status is set but
            // map points are still requested.
            presenter.subscribeMap(new Map1Update(), selectedDate);
        }
    }

    public void drawMarkers(ArrayList<LangLat> routePoints, ArrayList<LangLat> livePoints, GoogleMap googleMap){
        if (!routePoints.isEmpty())
            for (int i=0; i<routePoints.size(); i++){
            }


        if (livePoints!=null)
            for (int i=0; i<livePoints.size(); i++){
                if (googleMap!=null) {
                    // Indices 0, 10, 20 and so on get a numbered marker. Example: 25 live points
                    // on the first call give labels 10, 20 and 30, and all other points become
                    // small red dots.
                    if (i%10==0){
                        markerLabel=markerLabel+10;
                        //Drawing numbered markers
                        LatLng latLng = new LatLng(Double.parseDouble(livePoints.get(i).getLatitude()), Double.parseDouble(livePoints.get(i).getLongitude()));
                        // Each numbered point moves the camera, so the view ends up on the last
                        // numbered point drawn.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f));
                        Bitmap bmp = Bitmap.createBitmap(28, 28, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);

                        int color = primaryColor;

                        Paint paint = new Paint();
                        Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

                        paint.setAntiAlias(true);
                        // Clears the new bitmap to fully transparent, so only the circle shows on
                        // the map.
                        canvas.drawARGB(0, 0, 0, 0);
                        paint.setColor(color);
                        canvas.drawCircle(bmp.getWidth() / 2, bmp.getHeight() / 2, bmp.getWidth() / 2, paint);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                        TextPaint textPaint = new TextPaint();
                        textPaint.setColor(Color.WHITE);
                        textPaint.setTextSize(14);
                        textPaint.setTextAlign(Paint.Align.CENTER);

                        float height = (textPaint.descent() - textPaint.ascent()) / 2;
                        // (descent − ascent)/2 − descent moves the baseline down so the text is
                        // centred vertically on centerY, which is 14 in the 28‑pixel bitmap.
                        float textOffset = height - textPaint.descent();
                        RectF bounds = new RectF(0, 0, 28, 28);
                        canvas.drawText(markerLabel+"", bounds.centerX(), bounds.centerY() + textOffset,textPaint);
                        canvas.drawBitmap(bmp, rect, rect, paint);
                        googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bmp)));
                    }else {
                        //Drawing Red markers
                        LatLng latLng = new LatLng(Double.parseDouble(livePoints.get(i).getLatitude()), Double.parseDouble(livePoints.get(i).getLongitude()));
                        // Other points use a 15‑pixel red dot with no label and do not move the
                        // camera.
                        Bitmap bmp = Bitmap.createBitmap(15, 15, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        Paint paint = new Paint();
                        Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                        paint.setAntiAlias(true);
                        canvas.drawARGB(0, 0, 0, 0);
                        paint.setColor(Color.RED);
                        canvas.drawCircle(bmp.getWidth() / 2, bmp.getHeight() / 2, bmp.getWidth() / 2, paint);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        canvas.drawBitmap(bmp, rect, rect, paint);
                        googleMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bmp)));
                    }
                }
            }
    }

    public void showRoute1(){
        route1Layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void resetView() {
        // The null check covers a call made before initViews has bound the layout.
        if (route1Layout != null)
            route1Layout.setVisibility(View.GONE);
    }

    @Override
    public void showView(){
        route3Layout.setVisibility(View.VISIBLE);
    }

    public void hideRoute3(){
        route3Layout.setVisibility(View.GONE);
    }

    @Override
    public void showMessage(String message) {
        messageText.setText(message);
    }

    @Override
    public String getSelectedDate() {
        // Returns the student id taken from the host, not a date.
        return subscriberId;
    }

    public void notifyParentError() {
        if (parentView != null)
            parentView.showNoConnection();
    }

    private class Map1Update implements MapUpadateCallBack {
        @Override
        public void onMapUpdate() {
            resetView();
            showMessage("No live tracking to display");
            showView();
        }


        @Override
        public void onPointsUpdate(ArrayList<LangLat> routePoints, ArrayList<LangLat> livePoints) {
            // With no live points, the message panel replaces the route panel; otherwise the route
            // panel is shown, markers are added to the current map, and the message panel is
            // hidden.
            if (livePoints.size()==0) {
                resetView();
                showMessage("No live tracking to display");
                showView();
            } else {
                showRoute1();
                drawMarkers(routePoints, livePoints, googleMap);
                hideRoute3();
            }
        }
    }

    private class RouteUpdate implements RouteUpdateCallBack {
        @Override
        public void onRoutesUpdate(List<Route> routes, String selectedRoute) {
            // An empty route list is handled here, so showRoutes is only reached with at least one
            // route.
            if (routes.size() == 0) {
                showMessage("No Routes subscribed");
                showView();
                resetView();
            } else {
                // The second argument goes on to showRoutes, which passes it to subscribeMap as
                // the date.
                showRoutes(routes, selectedRoute);
            }
        }
    }
}
