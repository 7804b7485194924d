/*
 * Fetches a user's payment history from the school portal API and reports the outcome to a
 * PaymentHistoryView. initApi must run before fetchPaymentHistory, because it builds the Retrofit
 * adapter and the NotesAPI proxy that the fetch uses. The request is asynchronous, and one shared
 * callback handles every reply. A failure is logged and shown as an error. A reply whose body
 * can't be read as a string is reported to Crashlytics and shown as an empty state. Any other body
 * is parsed with Gson and passed to showHistory.
 */
package com.drarobex.notes.paymentgateway.paytmPaymentModule;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.NetworkUtils;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PaymentHistoryPresenterImpl {
    private PaymentHistoryView view;
    private NotesAPI api;
    /**
     * Used by the log filter to check the debuggable flag and by the Crashlytics report.
     */
    private Context context;

    public PaymentHistoryPresenterImpl(PaymentHistoryView view,
                                       Context context) {
        this.view = view;
        this.context = context;
    }

    public void initApi(){
        // FULL log level buffers the response body, which handleSuccess reads again, and hands
        // request and response headers and bodies to the log below. Only debuggable builds write
        // them to Logcat under "NOTES_API".
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint("https://app.schoolportal.example/")
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String s) {
                        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                            Log.d("NOTES_API", s);
                        }
                    }
                })
                .build();
        api = adapter.create(NotesAPI.class);
    }

    public void fetchPaymentHistory(String loginId){
        // Returns at once; the result arrives later on responseCallback.
        api.getPaymentHistory(loginId, responseCallback);
    }

    private void handleEmptyResponse(){
        view.showEmptyState();
    }

    /**
     * Created along with the presenter and reused for every fetch, so each overlapping request
     * ends in its own view call.
     */
    Callback<JsonObject> responseCallback = new Callback<JsonObject>() {
        @Override
        public void success(JsonObject jsonObject, Response response) {
            handleSuccess(jsonObject, response);
        }

        @Override
        public void failure(RetrofitError error) {
            UoloLogger.error("PaymentHistoryImpl", "failure");
            UoloLogger.error("PaymentHistoryImpl", String.valueOf(error));
            UoloLogger.info("PaymentHistoryImpl", "url" + error.getUrl());
            UoloLogger.info("PaymentHistoryImpl", "kind " + error.getKind().toString());
            // getSuccessType may be null, so it is checked before toString is called.
            if (error.getSuccessType() != null)
                UoloLogger.info("PaymentHistoryImpl", "successType :" + error.getSuccessType().toString());
            else
                UoloLogger.error("PaymentHistoryImpl", "successType is null");
            view.showError();
        }

        public void handleSuccess(JsonObject jsonObject, Response response) {
            // The raw body is re-read as a string instead of using the already parsed jsonObject,
            // then parsed again into the typed response below.
            String responseString = NetworkUtils.responseToString(response);
            if (responseString == null) {
                UoloLogger.error("PaymentHistoryImpl", "responseString is null");
                Crashlytics.logException(new Exception(NoteUtils
                        .logExceptionOnCrashlytics(context, new Exception(
                                "responseString is null"), null).toString()));
                handleEmptyResponse();
                return;
            }
            UoloLogger.info("PaymentHistoryImpl", "url: " + response.getUrl());
            // Gson leaves records null when the body has no response key, and an empty array gives
            // an empty list. Both cases still go to showHistory, so the view must handle them.
            PaymentHistoryResponse historyResponse = new Gson().fromJson(responseString, PaymentHistoryResponse.class);
            view.showHistory(historyResponse);
        }

    };
}
