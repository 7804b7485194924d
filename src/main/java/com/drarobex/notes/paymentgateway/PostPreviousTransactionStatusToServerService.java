/*
 * Started service that, one minute after each start, sweeps the stored payment records. Records at
 * least 15 minutes old with code 2 or 3 are deleted locally. Older records with any other code are
 * reported to the server as status 4, and a record is deleted when the server's reply names its
 * transaction id. Younger records are left for a later start. The service stops itself only when
 * it finds no records, and START_STICKY lets the system recreate it after it is killed.
 */
package com.drarobex.notes.paymentgateway;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.Data.PaymentDetailsRepository;
import com.drarobex.notes.commons.database.Data.UserRepository;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.database.model.PaymentDetails;
import com.drarobex.notes.commons.database.model.User;
import com.drarobex.notes.commons.utils.NotesAPI;
import com.drarobex.notes.commons.utils.UoloLogger;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class PostPreviousTransactionStatusToServerService extends Service {
    public PostPreviousTransactionStatusToServerService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created in onStartCommand, which runs on the main thread. The sweep and its database
        // work therefore also run on that thread.
        Handler handler = new Handler();

        // Each start command posts its own runnable with a 60000 ms delay and its own repository
        // and API proxy.
        handler.postDelayed(new Runnable() {
            final String endpoint = "https://app.payments.example/";
            PaymentDetailsRepository repository = new PaymentDetailsRepository(getApplicationContext());
            String logTag = "MyTag PostPreviousTransactionStatusToServerService";
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint).build();
            NotesAPI api = restAdapter.create(NotesAPI.class);

            @Override
            public void run() {
                try {
                    List<PaymentDetails> paymentDetailsList = repository.getAllPayments();
                    UoloLogger.info(logTag, "PostPreviousTransactionStatusToServerService Started");
                    // An empty or null list is the only case that stops the service.
                    // removeCallbacks drops any other pending posts of this same runnable.
                    if (paymentDetailsList == null || paymentDetailsList.size() == 0) {
                        UoloLogger.info(logTag, "No records found");
                        handler.removeCallbacks(this);
                        UoloLogger.info(logTag, "Stopped the Service");
                        PostPreviousTransactionStatusToServerService.this.stopSelf();
                    } else {
                        UoloLogger.info(logTag, paymentDetailsList.size() + " records found");
                        // An exception on any record, such as a null created_at, ends the sweep
                        // for the records after it; it is logged to Crashlytics.
                        for (PaymentDetails paymentDetails : paymentDetailsList) {
                            Date createdAt = paymentDetails.created_at;
                            Date now = new Date();
                            // Integer division truncates. A record created 14 minutes 59 seconds
                            // ago counts as 14 and is skipped.
                            long minutes = (now.getTime() - createdAt.getTime()) / (60 * 1000);

                            // The user comes from each record, so every request uses the id and
                            // token of that record's user.
                            String userId = paymentDetails.user_id;
                            UserRepository repository1 = new UserRepository(getApplicationContext());
                            User user = repository1.getUserById(userId);

                            UoloLogger.info(logTag, " Record since " + minutes + " mins Found");

                            // Records older than 15 minutes: finished ones are removed, others are reported as status 4
                            if (minutes >= 15) {
                                // Codes 2 and 3 are the final states written by the payment
                                // screen. Every other code, including 1 and 4, is reported.
                                if (!(paymentDetails.statusCode == 2 || paymentDetails.statusCode == 3)) {
                                    UoloLogger.info(logTag, "record with status " + paymentDetails.statusCode + " found and sent a request to the server");
                                    // Without a stored user the record is neither reported nor
                                    // deleted, so it waits for a later start.
                                    if (user != null) {
                                        api.updateTransactionStatus("updatetxndetails",
                                                user.id,
                                                user.authtoken, paymentDetails.transaction_id, 4, statusCallback);
                                    }
                                } else {
                                    repository.deletePayment(paymentDetails);
                                    UoloLogger.info(logTag, "record with status " + paymentDetails.statusCode + " found and deleted");
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                }
            }

            // Shared by every request of the sweep. Deletion happens only on a successful reply,
            // so a failed report keeps the record for a later start.
            Callback<Response> statusCallback = new Callback<Response>() {
                @Override
                public void success(Response o, Response response) {
                    handleStatusResponse(o, response);
                }

                @Override
                protected Object clone() throws CloneNotSupportedException {
                    return super.clone();
                }


                @Override
                public void failure(RetrofitError error) {
                    UoloLogger.info(logTag, "onFailure");
                    UoloLogger.info(logTag, error.toString());
                    UoloLogger.info(logTag, "Request to the server failed");
                    Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), new Exception(error.toString()), null).toString()));
                }

                // The record to delete is found by the txnid in the server's reply, not by the
                // request that was sent. A reply naming another transaction deletes that one.
                public void handleStatusResponse(Response o, Response response) {

                    UoloLogger.info(logTag, "onSuccess");
                    TypedByteArray typedByteArray = ((TypedByteArray) o.getBody());
                    String body = new String(typedByteArray.getBytes());
                    try {
                        JSONObject jsonObject = new JSONObject(body).getJSONObject("response").getJSONObject("txndetails");
                        UoloLogger.info(logTag, jsonObject.toString());
                        String txnid = jsonObject.getString("txnid");

                        PaymentDetails paymentDetaildDeleted = repository.getPaymentByTransactionId(txnid);

                        UoloLogger.info(logTag, txnid + " deleted");
                        repository.deletePayment(paymentDetaildDeleted);
                    } catch (Exception e) {
                        UoloLogger.info(logTag, e.toString());
                        Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, null).toString()));
                    }
                }
            };
        }, 60000);


        // Asks the system to recreate the service after it is killed, which triggers another
        // delayed sweep.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only through start commands.
        return null;
    }
}
