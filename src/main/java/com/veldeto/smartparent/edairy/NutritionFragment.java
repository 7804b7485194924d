/*
 * Fetches and shows one child's meals for one day, grouped by meal. loadDiary reads the day and
 * the child, draws whatever the food table already holds, and then, when forced or when the
 * "pid|date" key differs from requestedKey, sends a request. Its DiaryCallback reads the body,
 * saveResponse writes the rows on a background thread, and the result is posted back to onLoaded
 * on the main thread. onLoaded redraws only while shownKey still names that child and day, so a
 * late reply for another day only updates the table. loadDiary writes to the views, so it can only
 * run once onCreateView has built them.
 */
package com.veldeto.smartparent.edairy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.veldeto.smartparent.R;
import com.veldeto.smartparent.api.NutritionApi;
import com.veldeto.smartparent.api.ServiceGenerator;
import com.veldeto.smartparent.smartparent.SmartParentView;
import com.veldeto.smartparent.utils.CommonMethod;
import com.drarobex.notes.commons.database.Data.DatabaseManager;
import com.drarobex.notes.commons.database.Data.StudentRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.Food;
import com.drarobex.notes.commons.database.model.Nutrition;
import com.drarobex.notes.commons.database.model.Student;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.UoloLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The eDiary tab of Smart Parent: what the selected child ate on the day picked in the hub's
 * toolbar, meal by meal. The day is asked from the parent-app server (request "nutrition",
 * criteria {"pid","date"}) and kept in the food table, so a day already fetched shows offline.
 * Reply: {"response":{"nutrition":{"Meals":[{"name":"Breakfast","Foods":[{"name","qty",
 * "qtyname","time":"yyyy-MM-dd HH:mm:ss"}]}]}}}; each food is stored with its meal name as mealId.
 */
public class NutritionFragment extends Fragment {

    private static final String TAG = "Nutrition Fragment";

    private SmartParentView parentActivity;
    private Context appContext;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView dateView;
    private TextView emptyView;
    private LinearLayout mealContainer;
    private Typeface boldTypeface, regularTypeface;
    private Handler handler;
    private NutritionApi api;
    /**
     * Set in onDestroy and checked by onLoaded, together with rootView, so a reply that arrives
     * after the fragment or its view is gone touches no views.
     */
    private boolean destroyed = false;
    /**
     * The day being shown, yyyy-MM-dd.
     */
    private String selectedDate;
    /**
     * Child and day last asked from the server ("pid|date"), so a refresh of the same diary reads
     * the stored one.
     */
    private String requestedKey;
    /**
     * Child and day whose diary is shown ("pid|date").
     */
    private String shownKey;

    public NutritionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context serves the preference and database helpers, including from the
        // background save thread, without holding on to the activity.
        appContext = activity.getApplicationContext();
        // When the host is not a SmartParentView, parentActivity stays null and readSelectedDate
        // falls back to today.
        if (activity instanceof SmartParentView) {
            parentActivity = (SmartParentView) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler is bound to the thread running onCreate, the main thread, so runnables
        // posted from the save thread run onLoaded there.
        handler = new Handler();
        api = ServiceGenerator.createService(NutritionApi.class, "https://app.parentapp.example/");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ediary, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.ediary_swipe_refresh);
        dateView = (TextView) rootView.findViewById(R.id.ediary_date_textview);
        emptyView = (TextView) rootView.findViewById(R.id.ediary_empty_textview);
        mealContainer = (LinearLayout) rootView.findViewById(R.id.ediary_meal_container);
        boldTypeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/Dosis/Dosis-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/Dosis/Dosis-Regular.ttf");
        dateView.setTypeface(boldTypeface);
        emptyView.setTypeface(regularTypeface);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDiary(true);
            }
        });
        // The first show always asks the server, as a swipe does; refreshData is the only path
        // that may skip the request.
        loadDiary(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null rootView marks the view as gone; refreshData and onLoaded test it before touching
        // any view field.
        rootView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    /**
     * Called by the hub when it resumes or the child changed: shows the stored diary of the
     * selected child and day, and asks the server when that child or day was not asked yet.
     */
    public void refreshData() {
        // The hub can call this before onCreateView has run, when every view field is still null.
        if (rootView == null) {
            UoloLogger.info(TAG, "refresh before the view exists");
            return;
        }
        loadDiary(false);
    }

    private String readSelectedDate() {
        String date = null;
        if (parentActivity != null) {
            // The day is whatever the hub's getSelectedStudent returns; null or empty falls back
            // to today, formatted in the device's default time zone.
            date = parentActivity.getSelectedStudent();
        }
        if (TextUtils.isEmpty(date)) {
            date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        }
        return date;
    }

    /**
     * The child chosen in the hub (testpref/studentId), or the parent's first child while none is
     * chosen.
     */
    private Student loadStudent(User user) {
        StudentRepository studentRepository = new StudentRepository(appContext);
        // "0" is the default meaning no child was chosen; getStudentById may still return null,
        // and loadDiary then shows the no-child message.
        String studentId = CommonMethod.getPreference(appContext, "studentId", "0");
        if (!"0".equals(studentId)) {
            return studentRepository.getStudentById(studentId);
        }
        if (user == null || TextUtils.isEmpty(user.child_list)) {
            return null;
        }
        try {
            // child_list is parsed as a JSON array of student ids and only the first is used; a
            // parse failure is logged and yields null.
            JSONArray children = new JSONArray(user.child_list);
            if (children.length() > 0) {
                return studentRepository.getStudentById(children.getString(0));
            }
        } catch (JSONException e) {
            UoloLogger.errorWithException(TAG, "JSONException", e);
        }
        return null;
    }

    /**
     * Shows the stored diary, then asks the server for it when forced (first show, swipe) or when
     * the child or the day changed.
     */
    private void loadDiary(boolean forceServer) {
        selectedDate = readSelectedDate();
        dateView.setText(selectedDate);
        String userId = CommonMethod.getPreference(appContext, "loggedInUserId", "");
        UserRepository userRepository = new UserRepository(appContext);
        User user = userRepository.getUserById(userId);
        Student student = loadStudent(user);
        // Without a pid there is nothing to key a request or a query by; clearing shownKey stops
        // any pending reply from redrawing over the message.
        if (student == null || student.pid == null) {
            shownKey = null;
            swipeRefresh.setRefreshing(false);
            showMeals(new LinkedHashMap<String, List<Nutrition>>(), "No child found for the eDiary");
            return;
        }
        // Stored rows are drawn before any request, so a day fetched earlier shows at once, even
        // offline.
        showMeals(readStoredFoods(student.pid, selectedDate), null);
        String key = student.pid + "|" + selectedDate;
        shownKey = key;
        // For example, after pid 7's diary for a day was asked, a refreshData for the same child
        // and day finds key equal to requestedKey and sends nothing; picking another day changes
        // the key and sends a request.
        boolean fromServer = forceServer || !key.equals(requestedKey);
        if (!fromServer) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        // requestedKey is left unchanged here, so the next refreshData for this child and day
        // tries the server again.
        if (!CommonMethod.isNetworkAvailable(appContext)) {
            swipeRefresh.setRefreshing(false);
            CommonMethod.showNoInternetToast(appContext);
            return;
        }
        JSONObject criteria = new JSONObject();
        try {
            criteria.put("pid", student.pid);
            criteria.put("date", selectedDate);
        } catch (JSONException e) {
            UoloLogger.errorWithException(TAG, "JSONException", e);
            return;
        }
        // The key is recorded just before the request goes out, so even a failed request counts as
        // asked; only a swipe or a change of child or day asks again.
        requestedKey = key;
        swipeRefresh.setRefreshing(true);
        // With no stored user, an empty token is sent.
        String token = user == null ? "" : user.authtoken;
        // The callback keeps the pid and day of this request, because selectedDate and shownKey
        // may have moved on by the time the reply arrives.
        api.getNtrition("nutrition", userId, token, criteria.toString(), new DiaryCallback(student.pid, selectedDate));
    }

    private class DiaryCallback implements Callback<Response> {
        private final String studentId;
        private final String date;

        DiaryCallback(String studentId, String date) {
            this.studentId = studentId;
            this.date = date;
        }

        /**
         * The body is read line by line and joined without line breaks, which leaves JSON intact;
         * a read failure is reported as not saved.
         */
        @Override
        public void success(Response response, Response response2) {
            final String body;
            try {
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                body = builder.toString();
            } catch (Exception e) {
                UoloLogger.errorWithException(TAG, "reading the eDiary", e);
                onLoaded(false, studentId, date);
                return;
            }
            // The rows are written off the main thread, then the day is shown again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Database writes happen off the main thread; only the posted runnable touches
                    // views.
                    final boolean saved = saveResponse(body, studentId, date);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoaded(saved, studentId, date);
                        }
                    });
                }
            }).start();
        }

        @Override
        public void failure(RetrofitError error) {
            UoloLogger.error(TAG, "eDiary request failed: " + error);
            onLoaded(false, studentId, date);
        }
    }

    /**
     * Shows the stored diary of the child and day just asked, unless another child or day is
     * shown by now.
     */
    private void onLoaded(boolean saved, String studentId, String date) {
        if (destroyed || rootView == null) {
            return;
        }
        swipeRefresh.setRefreshing(false);
        // The toast appears even though the stored diary stays on screen.
        if (!saved) {
            CommonMethod.showToast(appContext, "Unable to connect to server");
        }
        // Rows for another child or day are stored but not drawn; that diary is read from the
        // table when it is selected.
        if ((studentId + "|" + date).equals(shownKey)) {
            showMeals(readStoredFoods(studentId, date), null);
        }
    }

    /**
     * Replaces the stored foods of the child for that day with the server's list.
     */
    private boolean saveResponse(String body, String studentId, String date) {
        DatabaseManager databaseManager = new DatabaseManager();
        try {
            JSONObject json = new JSONObject(body);
            JSONObject nutrition = json.getJSONObject("response").optJSONObject("nutrition");
            Dao<Food, Integer> foodDao = databaseManager.getHelper(appContext).getFoodDao();
            DeleteBuilder<Food, Integer> deleteBuilder = foodDao.deleteBuilder();
            // Deleting before inserting replaces the day instead of adding to it; the LIKE on
            // timeStamp with "date%" matches rows stamped within that day, such as "<date>
            // 08:30:00".
            deleteBuilder.where().eq("studentId", new SelectArg(studentId))
                    .and().like("timeStamp", new SelectArg(date + "%"));
            deleteBuilder.delete();
            // The delete has already run, so a reply without nutrition or Meals leaves the day
            // empty and still counts as saved.
            if (nutrition == null) {
                return true;
            }
            JSONArray meals = nutrition.optJSONArray("Meals");
            if (meals == null) {
                return true;
            }
            for (int i = 0; i < meals.length(); i++) {
                JSONObject meal = meals.getJSONObject(i);
                // The meal name is stored as the food's mealId, which readStoredFoods groups by; a
                // missing name throws JSONException and the method returns false, keeping rows
                // created before it.
                String mealName = meal.getString("name");
                JSONArray foods = meal.optJSONArray("Foods");
                if (foods == null) {
                    continue;
                }
                for (int j = 0; j < foods.length(); j++) {
                    JSONObject food = foods.getJSONObject(j);
                    // A food without a time is stamped at midnight of the requested day, so it
                    // still matches that day's LIKE filter; qty defaults to 0 and qtyname to
                    // empty.
                    String time = food.optString("time", date + " 00:00:00");
                    foodDao.create(new Food(mealName, food.getString("name"), food.optString("qtyname", ""),
                            food.optDouble("qty", 0), time, studentId));
                }
            }
            return true;
        } catch (JSONException e) {
            UoloLogger.errorWithException(TAG, "JSONException", e);
        } catch (SQLException e) {
            UoloLogger.errorWithException(TAG, "SQLException", e);
        }
        return false;
    }

    /**
     * Foods of the child on that day grouped by meal, in the order they were eaten.
     */
    private Map<String, List<Nutrition>> readStoredFoods(String studentId, String date) {
        // Because the LinkedHashMap keeps insertion order over rows sorted by time, meals appear
        // in the order of their earliest food: Breakfast at 08:00, Lunch at 13:00 and Breakfast at
        // 16:00 give Breakfast with two items, then Lunch.
        Map<String, List<Nutrition>> meals = new LinkedHashMap<>();
        DatabaseManager databaseManager = new DatabaseManager();
        try {
            Dao<Food, Integer> foodDao = databaseManager.getHelper(appContext).getFoodDao();
            QueryBuilder<Food, Integer> queryBuilder = foodDao.queryBuilder();
            queryBuilder.orderBy("timeStamp", true).where().eq("studentId", new SelectArg(studentId))
                    .and().like("timeStamp", new SelectArg(date + "%"));
            for (Food food : queryBuilder.query()) {
                List<Nutrition> items = meals.get(food.getMealId());
                if (items == null) {
                    items = new ArrayList<>();
                    meals.put(food.getMealId(), items);
                }
                items.add(new Nutrition(food.getFoodName(), food.getFoodQuantity(), food.getQtyName()));
            }
        } catch (SQLException e) {
            // On a database error the meals collected so far are returned, possibly none, and an
            // empty map is shown as the empty message.
            UoloLogger.errorWithException(TAG, "SQLException", e);
        }
        return meals;
    }

    private void showMeals(Map<String, List<Nutrition>> meals, String emptyMessage) {
        // The list is rebuilt from scratch on every call, so earlier meal and food rows never pile
        // up.
        mealContainer.removeAllViews();
        if (meals.isEmpty()) {
            // A null message falls back to the default text for a day with no entries.
            emptyView.setText(emptyMessage != null ? emptyMessage : "No eDiary entries for this day");
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);
        // "#.##" drops trailing zeros and keeps at most two decimals: 2.0 shows as "2", 1.5 as
        // "1.5" and 0.333 as "0.33".
        DecimalFormat quantityFormat = new DecimalFormat("#.##");
        // Paddings are given in dp and multiplied by density: 16 dp at density 2 becomes 32 px.
        float density = getResources().getDisplayMetrics().density;
        for (Map.Entry<String, List<Nutrition>> meal : meals.entrySet()) {
            TextView mealTitle = new TextView(getActivity());
            mealTitle.setText(meal.getKey());
            mealTitle.setTypeface(boldTypeface);
            mealTitle.setTextSize(18);
            mealTitle.setPadding(0, (int) (16 * density), 0, (int) (4 * density));
            mealContainer.addView(mealTitle);
            for (Nutrition item : meal.getValue()) {
                TextView foodView = new TextView(getActivity());
                String quantity = quantityFormat.format(item.getQnty());
                if (!TextUtils.isEmpty(item.getQntyName())) {
                    quantity = quantity + " " + item.getQntyName();
                }
                // A food of 1.5 with qtyname "cup" reads "Rice  -  1.5 cup"; an empty qtyname
                // leaves just the number.
                foodView.setText(item.getName() + "  -  " + quantity);
                foodView.setTypeface(regularTypeface);
                foodView.setTextSize(16);
                foodView.setPadding((int) (8 * density), (int) (2 * density), 0, (int) (2 * density));
                mealContainer.addView(foodView);
            }
        }
    }
}
