/*
 * Schedules the app's background work in two ways. AlarmManager alarms send broadcasts to
 * AlarmBroadcastReceiver: repeating alarms with request code 0 (the sync interval) and code 2
 * (every six hours), plus one-off exact alarms for notifications. A sync-adapter account of type
 * com.drarobex.notes carries a periodic sync on authority com.drarobex.notes.backgrounsync.
 * startPeriodicJobs writes the configured frequency into the static interval fields before
 * scheduling, so the later calls read that value. addSyncAccount builds its account from the
 * static accountName, which addPeriodicSync and removePeriodicSync set before calling it.
 */
package com.drarobex.notes.backgroundtasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.drarobex.dave.baba.vidyalaya.R;
import com.drarobex.notes.App;
import com.drarobex.notes.commons.database.model.NoteUtils;
import com.drarobex.notes.commons.utils.UoloLogger;
import com.drarobex.notes.services.AlarmBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PeriodicJobsUtil {


  
    /**
     * 6 hours = 21,600,000 ms. Used as both the first delay and the repeat period of the
     * request-code-2 alarm.
     */
    public final static long UPCOUNT_INTERVAL_MS = TimeUnit.HOURS.toMillis(6);
	/**
	 * 60,000 ms. Delay before the request-code-0 alarm first fires.
	 */
	public final static long ONE_MINUTE_MS = TimeUnit.MINUTES.toMillis(1);
	/**
	 * Default 30 minutes = 1,800 s, and 1,800,000 ms below. Both fields are overwritten by
	 * startPeriodicJobs. The seconds value goes to addPeriodicSync and the millis value to the
	 * code-0 alarm.
	 */
	public static long syncIntervalSeconds =  TimeUnit.MINUTES.toSeconds(30);
	public static long syncIntervalMillis = TimeUnit.SECONDS.toMillis(syncIntervalSeconds);
	/**
	 * Both start null and are set in addPeriodicSync and removePeriodicSync. addSyncAccount reads
	 * accountName, so it must be set before that method is called directly.
	 */
	static Account syncAccount;
	static String accountName;

	/**
	 * Starts the repeating alarms and registers the periodic sync if the sync account does not exist yet
	 *
	 * @param context
	 */
	public static void startPeriodicJobs(Context context) {
		// Frequency is taken in minutes and converted twice. Example: 15 → 900 s → 900,000 ms.
		int syncAlarmFrequency =NoteUtils.getSyncAlarmFrequency(context);
		syncIntervalSeconds =  TimeUnit.MINUTES.toSeconds(syncAlarmFrequency);
		syncIntervalMillis = TimeUnit.SECONDS.toMillis(syncIntervalSeconds);
		UoloLogger.info("PeriodicJobsUtil","Seconds : "+syncIntervalSeconds);
		// If a code-0 alarm already exists, scheduleRepeatingAlarms keeps it, so a changed
		// frequency does not reach the existing alarm until it is cancelled.
		PeriodicJobsUtil.scheduleRepeatingAlarms();

		// The periodic sync is registered only when no account with the app name and type
		// com.drarobex.notes exists.
		if ( ! PeriodicJobsUtil.hasSyncAccount(context.getString(R.string.app_name), context)){
			// The periodic sync is registered only when the account is first created. Later
			// frequency changes do not re-register it from here.
			PeriodicJobsUtil.addPeriodicSync(context);
		}
	}


	/**
	 * Dismisses the given notification and schedules a one-time alarm for it
	 *
	 * @param context
	 * @param alarmTime
	 */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void scheduleAlarm(final Context context, long alarmTime, String[] notificationData) {
        // notificationData must have at least six elements: index 3 is the notification tag, index
        // 4 the id as a decimal string, and index 5 the url. parseInt runs outside the try, so a
        // non-numeric id throws to the caller.
        AlarmManager alarmManager;
        UoloLogger.info("PeriodicJobsUtil","Setting alarm");
        alarmManager = (AlarmManager) context.getSystemService(App.getInstance().ALARM_SERVICE);
        Intent myIntent;
        PendingIntent pendingIntent;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = Integer.parseInt(notificationData[4]);
        // The notification is dismissed before the alarm is set, even if scheduling then fails.
        nm.cancel(notificationData[3],notificationId);
        UoloLogger.info("PeriodicJobsUtil","Notificaiton dismissed " + notificationId+" tag-"+notificationData[3]);
        myIntent = new Intent(context, AlarmBroadcastReceiver.class);
        // The modulo keeps the time-based code inside int range (2,147,483,647). A plain cast
        // would wrap to a negative number. Time-based codes keep each call's PendingIntent
        // separate, so a new alarm does not replace an earlier one.
        myIntent.putExtra("requestCode", (int) (System.currentTimeMillis() % Integer.MAX_VALUE));
        myIntent.putExtra("data", notificationData);
        myIntent.putExtra("url", notificationData[5]);
        myIntent.putExtra("story_delay", 3);
		myIntent.putExtra("alarmFrom", "PeriodicJobsUtil:3");

        pendingIntent = PendingIntent.getBroadcast(App.getInstance(),
                (int) (System.currentTimeMillis() % Integer.MAX_VALUE), myIntent,
                PendingIntent.FLAG_IMMUTABLE);
        try {
            // From KitKat on, set() may be deferred and batched, so setExact is used to fire at
            // alarmTime. Older versions fall back to set().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
            }
        }catch (Exception e){
            // Scheduling failures are only logged. The caller is not told the alarm was not set.
            UoloLogger.info("PeriodicJobsUtil",e.toString());
        }
    }

    /**
     * Each alarm is first probed with FLAG_NO_CREATE, which returns null when no PendingIntent
     * with that request code and intent exists. Only then is the alarm created, so repeated calls
     * keep the existing schedules instead of resetting them.
     */
    public static void scheduleRepeatingAlarms(){
        try {
            Intent intent;
            PendingIntent pendingIntent;
            AlarmManager alarmManager;


			alarmManager = (AlarmManager) App.getInstance().getSystemService(App.getInstance().ALARM_SERVICE);

			intent = new Intent(App.getInstance(), AlarmBroadcastReceiver.class);
			intent.putExtra("requestCode", 0);
			intent.putExtra("alarmFrom", "PeriodicJobsUtil:0");

			pendingIntent = PendingIntent.getBroadcast(App.getInstance(), 0,
					intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

			if (null == pendingIntent) {
				UoloLogger.debug("PeriodicJobsUtil","creating alarm for new notes call...");
				// Rebuilds an intent equal to the probed one. Extras do not affect PendingIntent
				// matching, so later probes with request code 0 find this alarm.
				intent = new Intent(App.getInstance(), AlarmBroadcastReceiver.class);
				intent.putExtra("requestCode", 0);
				intent.putExtra("alarmFrom", "PeriodicJobsUtil:0");

				pendingIntent = PendingIntent.getBroadcast(App.getInstance(), 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				long syncFrequency = syncIntervalMillis;
				Calendar calendar = Calendar.getInstance();
				long nextAlarmMiliis = calendar.getTimeInMillis();
				// First fire is one minute from now, then every syncIntervalMillis (1,800,000 ms
				// by default).
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextAlarmMiliis+ONE_MINUTE_MS,
						syncFrequency, pendingIntent);
			} else {
				UoloLogger.debug("PeriodicJobsUtil","alarm already set not creating...");
			}

            intent = new Intent(App.getInstance(), AlarmBroadcastReceiver.class);
            intent.putExtra("requestCode", 2);
            intent.putExtra("alarmFrom", "PeriodicJobsUtil:2");


            // Second alarm, request code 2. Probed and created the same way as the code-0 alarm.
            pendingIntent = PendingIntent.getBroadcast(App.getInstance(), 2,
                    intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

            if (null == pendingIntent) {
                UoloLogger.debug("PeriodicJobsUtil","creating alarm intent upcount.....");

                pendingIntent = PendingIntent.getBroadcast(App.getInstance(), 2,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                long syncFrequency = UPCOUNT_INTERVAL_MS;
                // Unlike the code-0 alarm, the first fire comes a full six hours after now.
                long nextAlarmMiliis = new Date().getTime() + UPCOUNT_INTERVAL_MS ;
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextAlarmMiliis,
                        syncFrequency, pendingIntent);
            } else {
                UoloLogger.debug("PeriodicJobsUtil","alarm already set for upcount..");
            }
        } catch (Exception e) {
            UoloLogger.error("PeriodicJobsUtil",e.toString());
			Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, "").toString()));
        }
    }

    /**
     * Probes both repeating alarms with FLAG_NO_CREATE using intents without extras. This still
     * finds the alarms made by scheduleRepeatingAlarms, because extras are ignored when matching.
     */
    public static void cancelAlarms(){
		try {
			Intent intent;
			PendingIntent pendingIntenUpcount;

			AlarmManager alarmManager;
			intent = new Intent(App.getInstance(), AlarmBroadcastReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(App.getInstance(), 0,
					intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			Intent myIntent = new Intent(App.getInstance(), AlarmBroadcastReceiver.class);
			pendingIntenUpcount = PendingIntent.getBroadcast(App.getInstance(), 2,
					myIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			alarmManager = (AlarmManager) App.getInstance().getSystemService(App.getInstance().ALARM_SERVICE);
			if (null != pendingIntenUpcount) {
				alarmManager.cancel(pendingIntenUpcount);
			}
			UoloLogger.info("PeriodicJobsUtil", "alarm cancelled");

			// When a code-0 PendingIntent exists, it is fetched again, its alarm is cancelled, and
			// the PendingIntent itself is cancelled.
			if (null == pendingIntent) {
				UoloLogger.debug("PeriodicJobsUtil","pendingintent not null...");
			} else {
				UoloLogger.debug("PeriodicJobsUtil","pending intent null...creating and cancelling..");
				pendingIntent = PendingIntent.getBroadcast(App.getInstance(), 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				alarmManager.cancel(pendingIntent);
				// Cancelling the PendingIntent makes the next FLAG_NO_CREATE probe in
				// scheduleRepeatingAlarms return null, so the alarm is recreated. With only
				// alarmManager.cancel, the probe would still find it and skip scheduling.
				pendingIntent.cancel();
			}
			if (null == pendingIntenUpcount) {
				UoloLogger.debug("PeriodicJobsUtil","pendingintent not null...");
			} else {
				UoloLogger.debug("PeriodicJobsUtil","pending intent null...creating and cancelling..");
				// Same cancel pattern for the code-2 alarm, whose alarm was already cancelled
				// above.
				pendingIntenUpcount = PendingIntent.getBroadcast(App.getInstance(), 2,
						myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				alarmManager.cancel(pendingIntenUpcount);
				pendingIntenUpcount.cancel();
			}
			UoloLogger.debug("PeriodicJobsUtil","pending intents cancelled");
		}catch (Exception e){
			UoloLogger.error("PeriodicJobsUtil",e.toString());
			Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, "").toString()));
		}
	}

	/**
	 * Adds the sync account for the periodic jobs handled by the sync adapter and requests a sync
	 *
	 * @param context
	 * @return the created account
	 */
	public static Account addSyncAccount(Context context) {
        // Create an account for the app
        Account newAccount = new Account(accountName, "com.drarobex.notes");
        // The return value of addAccountExplicitly is ignored, and requestSync asks for an
        // immediate sync on the authority. The Account object is returned even when this block
        // fails.
        try {
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            UoloLogger.debug("PeriodicJobsUtil","adding account explicitly...");
            accountManager.addAccountExplicitly(newAccount, null, null);
            ContentResolver.requestSync(newAccount, "com.drarobex.notes.backgrounsync",Bundle.EMPTY);
        }catch (Exception e) {
            UoloLogger.error("PeriodicJobsUtil", e.toString());
			Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), e, "").toString()));
        }
        return newAccount;
    }

	/**
	 * Checks whether the app's sync account with the given name already exists
	 *
	 * @param accountName
	 * @param context
	 * @return true if the account exists
	 */
	private static boolean hasSyncAccount(final String accountName,
                                          final Context context) {
        final AccountManager accountmanager = (AccountManager) context
                .getSystemService(Context.ACCOUNT_SERVICE);
        // Scans every account visible to AccountManager and returns true on the first one whose
        // name and type both match.
        UoloLogger.debug("PeriodicJobsUtil","LENGTH:" + accountmanager.getAccounts().length);
        for (Account account : accountmanager.getAccounts()) {
            if (account.name.equals(accountName)&&account.type.equals("com.drarobex.notes")) {
                UoloLogger.debug("PeriodicJobsUtil","sync account already exists...no need to create again...");
                return true;
            }
        }
        UoloLogger.debug("PeriodicJobsUtil","sync account not exists already ... creating now...");
        return false;
    }

	/**
	 * Registers the sync account and enables automatic and periodic syncs by the sync adapter
	 *
	 * @param context
	 */
	public static void addPeriodicSync(Context context) {

        try {
            // accountName must be assigned before addSyncAccount, which builds the Account from
            // it.
            accountName = context.getString(R.string.app_name);

            syncAccount = addSyncAccount(context);

            UoloLogger.info("PeriodicJobsUtil", "Adding Periodic SyncAdapter");

            ContentResolver.setSyncAutomatically(syncAccount, "com.drarobex.notes.backgrounsync", true);
            // The period is given in seconds, e.g. the default 1,800. setSyncAutomatically also
            // allows syncs to run when the system requests them.
            ContentResolver.addPeriodicSync(syncAccount, "com.drarobex.notes.backgrounsync", Bundle.EMPTY, syncIntervalSeconds);

        } catch (Exception ex) {
            UoloLogger.error("PeriodicJobsUtil", ex.toString());
			Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, "").toString()));
        }
    }

	/**
	 * Cancels the alarms and the sync, then removes the sync account
	 *
	 * @param context
	 */
	public static void removePeriodicSync(final Context context) {
        try {
            // Alarms are cancelled first, so they stop even if the account steps below fail.
            cancelAlarms();
            accountName = context.getString(R.string.app_name);
            // Reuses addSyncAccount to get the Account. This also adds the account if it is
            // missing and requests a sync, which cancelSync then cancels.
            syncAccount = addSyncAccount(context);

            UoloLogger.info("PeriodicJobsUtil", "Removing Periodic SyncAdapter");



            ContentResolver.cancelSync(syncAccount, "com.drarobex.notes.backgrounsync");

            UoloLogger.debug("PeriodicJobsUtil","trying to remove sync account ");
            AccountManager accountManager = (AccountManager) context
                    .getSystemService(Context.ACCOUNT_SERVICE);
            UoloLogger.debug("PeriodicJobsUtil","LENGTH:" + accountManager.getAccounts().length);
            // Removes every account whose name and type match. Removal is asynchronous, and its
            // callback only logs the outcome.
            for (Account account : accountManager.getAccounts()) {
                UoloLogger.debug("PeriodicJobsUtil",account.name+":"+account.type);
                if (account.name.equals(accountName)&&account.type.equals("com.drarobex.notes")) {
                    accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            try {
                                if (future.isDone()) {
                                    UoloLogger.debug("PeriodicJobsUtil","Removed account");
                                } else {
                                    UoloLogger.debug("PeriodicJobsUtil","erorr in removing accounts");
                                }

                            } catch (Exception e) {
								// Exceptions thrown while reading the removal result are caught
								// inside the callback, so they never reach the try in
								// removePeriodicSync.
								Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(context, e, "getting exception while trying to delete syn acccount")));

                            }
                        }
                    }, null);
                }
            }
        } catch (Exception ex) {
            // Any failure in the steps above is logged and reported to Crashlytics, and the later
            // steps are skipped.
            UoloLogger.error("PeriodicJobsUtil", ex.toString());
			Crashlytics.logException(new Exception(NoteUtils.logExceptionOnCrashlytics(App.getInstance(), ex, "").toString()));
        }
    }




}
