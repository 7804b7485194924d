/*
 * Cancels an S3 transfer and its progress notification when the upload or download cancel action
 * arrives. Both actions read "EXTRA_TRANSFER_ID" and cancel the transfer and the notification
 * posted under that id. An id of 0, which is also the default when the extra is missing, does
 * nothing. Any other action throws IllegalStateException.
 */
package com.drarobex.notes.services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.drarobex.notes.utils.S3Util;

public class CancelUploadReceiver extends BroadcastReceiver {

    private TransferUtility transferUtility;

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        S3Util s3Util = new S3Util();
        // A TransferUtility is fetched on every broadcast, before the action is checked.
        transferUtility = s3Util.getTransferUtility(context);
        if (FileUploadService.CANCEL_UPLOAD_ACTION.equals(intent.getAction())) {
            int transferId = intent.getIntExtra("EXTRA_TRANSFER_ID", 0);
            if (transferId != 0) {
                transferUtility.cancel(transferId);
                mNotificationManager.cancel(transferId);
            }
        }

        else if(FileDownloadService.cancelDownloadAction.equals(intent.getAction())){
            int transferId = intent.getIntExtra("EXTRA_TRANSFER_ID", 0);
            if (transferId != 0) {
                transferUtility.cancel(transferId);
                mNotificationManager.cancel(transferId);
            }
        }
        else {
            throw new IllegalStateException("Unexpected value: " + intent.getAction());
        }
    }
}
