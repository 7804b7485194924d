/*
 * Receives Firebase Cloud Messaging callbacks and passes both kinds to the shared
 * UoloWebSocketClient. A refreshed token goes to registerGcmId. Each incoming message is flattened
 * into a Bundle holding its data pairs plus sender, message id and collapse key. That Bundle is
 * wrapped in a GCMIntentServiceEvent and handed to onGcmEvent.
 */
package com.drarobex.notes.fcm;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.communication.GCMIntentServiceEvent;
import com.drarobex.notes.services.UoloWebSocketClient;
import com.drarobex.notes.utils.AppNoteUtils;

import java.util.Map;

public class UoloFirebaseMessagingService
        extends FirebaseMessagingService {
	private static final String logTag = "UoloFirebaseMessagingService";

	public UoloFirebaseMessagingService() { }

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		UoloWebSocketClient.getInstance(getApplication()).registerGcmId(s);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);

		UoloLogger.info(logTag, "GCM Broadcast Received");
		message.getData();

		Log.e("FOREGROUND STATUS", AppNoteUtils.isAppInForeground(this) + " GCMBroadcastReceiver");

		Bundle bundle = new Bundle();
		// The data pairs are copied first, so the from, message_id and collapse_key entries put
		// afterwards overwrite any data key of the same name.
		for (Map.Entry<String,String> stringEntry : message.getData().entrySet()) {
			bundle.putString(stringEntry.getKey(), stringEntry.getValue());
		}
		bundle.putString("from", message.getFrom());
		bundle.putString("message_id", message.getMessageId());
		bundle.putString("collapse_key", message.getCollapseKey());
		UoloWebSocketClient.getInstance(getApplication()).onGcmEvent(new GCMIntentServiceEvent(bundle));
	}
}
