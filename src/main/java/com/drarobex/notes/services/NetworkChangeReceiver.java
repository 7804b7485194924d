/*
 * Reacts to connectivity broadcasts by restarting network-dependent work and reporting the
 * connection state. On a connected network it reinitialises the shared websocket client, starts
 * several background services and any pending file transfer services, sends the client a request
 * of kind 1, may request login details, and posts a WelcomeImageEvent. A static flag records
 * whether the last broadcast saw no network, so the mobile, wifi or other connectivity event is
 * sent only on the first broadcast after a disconnect. A lost network sends event 1 and sets the
 * flag again.
 */
package com.drarobex.notes.services;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.communication.WelcomeImageEvent;
import com.drarobex.notes.commons.database.Data.FileTransferRepository;
import com.drarobex.notes.commons.database.communication.NetworkConnectivityEvent;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.commons.utils.WebSocketRequestEvent;
import com.drarobex.notes.communication.AppUpGradeEvent;
import com.drarobex.notes.communication.ServiceCommunicationEvent;
import com.drarobex.notes.paymentgateway.PostPreviousTransactionStatusToServerService;

import de.greenrobot.event.EventBus;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Static, so every receiver instance shares it. It starts as true, so the first connected
     * broadcast counts as a reconnection.
     */
    private static boolean wasDisconnected = true;

    private FileTransferRepository fileTransferRepository;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        // A new repository is built for each broadcast.
        fileTransferRepository = new FileTransferRepository(context);
        UoloLogger.info("NetworkChangeReceiver", "action : " + action);

        // Only CONNECTIVITY_ACTION is handled; any other action is just logged.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as up for the wasDisconnected logic, but
            // the service starts below wait until isConnected holds.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                UoloLogger.info("NetworkChangeReceiver", "network connected or connecting");

                if (networkInfo.isConnected()) {
                    UoloLogger.info("NetworkChangeReceiver", "network connected");
                    Intent postStatusIntent = new Intent(context, PostPreviousTransactionStatusToServerService.class);
                    UoloWebSocketClient.reinitialize((Application) context.getApplicationContext());
                    try {
                        // If either service fails to start, for instance when background starts
                        // are refused, the failure is logged and the rest of the method continues.
                        context.startService(postStatusIntent);
                        context.startService(new Intent(context, QuizUploaderService.class));
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    //check if there files to upload or download
                    if (fileTransferRepository.countUploads() > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(new Intent(App.getInstance(), FileUploadService.class));
                        } else {
                            context.startService(new Intent(context, FileUploadService.class));
                        }
                    }
                    if (fileTransferRepository.countDownloads() > 0) {
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                context.startForegroundService(new Intent(context, FileDownloadService.class));
                            } else {
                                context.startService(new Intent(context, FileDownloadService.class));
                            }
                        }
                    }
                    UoloLogger.info("NetworkChangeReceiver", "PostPreviousTransactionStatusToServerService started");

                    final EventBus bus = EventBus.getDefault();
                    // Sends the shared client a WebSocketRequestEvent of kind 1 with an empty
                    // payload.
                    UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onWebSocketRequest(new WebSocketRequestEvent(1, ""));

                    // Login details are requested through the client only while the stored flag
                    // from getLoginDetailsFlag is set.
                    if (NoteUtils.getLoginDetailsFlag(context)) {

                        UoloLogger.info("NetworkChangeReceiver", "Get LoginDetails is true - On Network Changed Rceiver");
                        //Send an event to get user info
                        UoloLogger.info("NetworkChangeReceiver", "Posting event to get login details");

                        UoloWebSocketClient.getInstance((App) context.getApplicationContext()).onAppUpgradeEvent(new AppUpGradeEvent(1));
                    }

                    EventBus.getDefault().post(new WelcomeImageEvent(true));
                    UoloLogger.info("NetworkChangeReceiver", "event sent");
                }


                // Only the first connected broadcast after a disconnect reports the network type;
                // later ones only log. Type 0 is ConnectivityManager.TYPE_MOBILE and 1 is
                // TYPE_WIFI, which map to events 2 and 3, and any other type maps to 4.
                if (wasDisconnected) {
                    UoloLogger.info("NetworkChangeReceiver", "connected from disconnected state");
                    wasDisconnected = false;
                    switch (networkInfo.getType()) {
                        case 0:
                            UoloLogger.info("NetworkChangeReceiver", "mobile data");
                            UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onNetworkConnectivity(new NetworkConnectivityEvent(2));
                            EventBus.getDefault().post(new NetworkConnectivityEvent(2));
                            break;
                        case 1:
                            UoloLogger.info("NetworkChangeReceiver", "wifi data");
                            UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onNetworkConnectivity(new NetworkConnectivityEvent(3));
                            EventBus.getDefault().post(new NetworkConnectivityEvent(3));
                            break;
                        default:
                            UoloLogger.info("NetworkChangeReceiver", "type: " + String.valueOf(networkInfo.getType()));
                            UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onNetworkConnectivity(new NetworkConnectivityEvent(4));
                            EventBus.getDefault().post(new NetworkConnectivityEvent(4));
                            return;
                    }
                } else {
                    UoloLogger.info("NetworkChangeReceiver", "connected from connected state");
                }
            } else {
                // No network, or one that is neither connected nor connecting, reports event 1
                // both to the client and on the bus, and sets wasDisconnected again.
                UoloWebSocketClient.getInstance((Application) context.getApplicationContext()).onNetworkConnectivity(new NetworkConnectivityEvent(1));
                EventBus.getDefault().post(new NetworkConnectivityEvent(1));
                wasDisconnected = true;
                if (networkInfo == null) {
                    UoloLogger.error("NetworkChangeReceiver", "networkinfo null");
                } else {
                    UoloLogger.error("NetworkChangeReceiver", "networkin disconnected");
                }
            }
        } else {
            UoloLogger.error("NetworkChangeReceiver", "some different action");
        }

    }

    public void onEvent(ServiceCommunicationEvent event) {

    }

}
