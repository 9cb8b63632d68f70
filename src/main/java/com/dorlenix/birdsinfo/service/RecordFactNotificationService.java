/*
 * Posts a recurring bird-fact notification when started by the alarm from AlarmReceiver or
 * rescheduleAlarm. handleIntent takes a partial wake lock and initialises the database and
 * preferences. If fact notifications are on, it runs a DatabaseUpdater check with this service as
 * its callback. When onUpdateFinished fires, FactNotificationTask loads a random fact off the main
 * thread, then posts the notification, re-arms the four-hour alarm and stops the service. The wake
 * lock is taken in handleIntent and released in onDestroy.
 */
package com.dorlenix.birdsinfo.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dorlenix.birdsinfo.MainApplication;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.RecordDetailActivity;
import com.dorlenix.birdsinfo.database.DatabaseUpdater;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.AppUtils;
import com.dorlenix.birdsinfo.model.Credit;

import java.io.IOException;

@SuppressLint("NewApi")
public class RecordFactNotificationService extends Service
		implements DatabaseUpdater.Callback
{
	public static String widgetAction = "WidgetViewRecordInfo";

	/**
	 * Acquired without a timeout in handleIntent and released in onDestroy only while still held.
	 */
	private PowerManager.WakeLock wakeLock;

	private void handleIntent(Intent intent)
	{
		Log.e("FactNotificationService", "handleIntent");

		// prevent deep sleep while service running. note: need WAKE_LOCK permission
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "birds:keepAlive");
		wakeLock.acquire();

		// Init DB
		RecordDatabase.getInstance(MainApplication.getAppContext());

		// Init Preferences
		AppPreferences.init(MainApplication.getAppContext());

		// With fact notifications off, no update or notification runs and the alarm is not
		// re-armed here: the service stops, and onDestroy releases the wake lock.
		if (!AppPreferences.getInstance().isRecordFactNotificationOn())
		{
			Log.e("FactNotificationService", "isRecordFactNotificationOn - false");
			stopSelf();
			return;
		}

		Log.e("FactNotificationService", "b4 performCheck");

		// The work continues in onUpdateFinished; onUpdateStarted does nothing.
		DatabaseUpdater databaseUpdater = new DatabaseUpdater(this);
		databaseUpdater.checkForUpdate();
	}

	/**
	 * Below M, AlarmReceiver sets a repeating alarm that needs no re-arming, so this returns
	 * early. From M on, the single exact alarm is cancelled and, if notifications are still on,
	 * set again for now + 14,400,000 ms (4 × 3,600,000). The PendingIntent matches
	 * AlarmReceiver's, with the same request code 0 and target service, so cancel hits the same
	 * alarm.
	 */
	private void rescheduleAlarm()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return;
		}

		Log.e("FactNotificationService", "in rescheduleAlarm");

		AlarmManager alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getApplicationContext(), RecordFactNotificationService.class);
		PendingIntent alarmIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

		// Cancel the older alarm
		alarmManager.cancel(alarmIntent);
		if (AppPreferences.getInstance().isRecordFactNotificationOn())
		{
			// Next fact in four hours
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + 14400000L, alarmIntent);
		}
	}

	/**
	 * The service is only started, never bound, so there is no binder to return.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}

	/**
	 * Only very old platforms call onStart directly. Newer ones call onStartCommand, whose
	 * override here does not reach onStart, so each start runs handleIntent once.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.e("FactNotificationService", "RecordFactNotificationService - start");

		handleIntent(intent);
		// A killed service is not restarted by the system; the next alarm starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onUpdateFinished()
	{
		// A new task is created for each finished update, and its onPostExecute is what stops the
		// service.
		FactNotificationTask task = new FactNotificationTask();
		task.execute();
	}

	@Override
	public void onUpdateStarted(String message)
	{
	}

	private class FactNotificationTask extends AsyncTask<Void, Void, Void>
	{
		private Credit fact;

		/**
		 * Rechecks the preference because the database update may have taken time. Tapping the
		 * notification or its Details button opens RecordDetailActivity for the fact's record, and
		 * Share opens a chooser with the fact text.
		 */
		private void showNotification()
		{
			Log.e("FactNotificationService", "pushNotification - start");
			if (!AppPreferences.getInstance().isRecordFactNotificationOn())
			{
				Log.e("FactNotificationService", "pushNotification - false");
				return;
			}
			else if (fact == null)
			{
				Log.e("FactNotificationService", "pushNotification - fact null");
				return;
			}
			Log.e("FactNotificationService", "pushNotification - send");

			// create manager instance
			NotificationManager manager = (NotificationManager)getApplicationContext()
					.getSystemService(Service.NOTIFICATION_SERVICE);

			Intent detailIntent = new Intent(getApplicationContext(), RecordDetailActivity.class);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
			stackBuilder.addParentStack(RecordDetailActivity.class);
			stackBuilder.addNextIntent(detailIntent);

			detailIntent.putExtra("key", fact.getRecordId());
			detailIntent.putExtra("called_from_widget", true);
			detailIntent.setAction(widgetAction);
			detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			detailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// activity response for tap action
			PendingIntent operation = PendingIntent.getActivity(getApplicationContext(), 0, detailIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			String largeText = fact.getFact();

			// Share intent
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					String.format("%s - %s", getString(R.string.notification_fact_title), largeText));
			shareIntent.setType("text/plain");
			// Both PendingIntents use request code 0 but wrap different intents, so they do not
			// collide; FLAG_UPDATE_CURRENT gives a reused one the newest fact's extras.
			PendingIntent sharePendingIntent = PendingIntent
					.getActivity(getApplicationContext(),
							0,
							Intent.createChooser(shareIntent,
									getString(R.string.share_with)),
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			// Create builder
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(
							getApplicationContext(),
							"birds");

			// On O and later, the "birds" channel registered below controls sound, vibration,
			// lights and importance; these builder settings only matter on older versions.
			mBuilder.setSmallIcon(R.drawable.ic_notification_record);
			mBuilder.setContentTitle(getString(R.string.notification_fact_title));
			mBuilder.setAutoCancel(true);
			mBuilder.setContentText(largeText);
			mBuilder.setTicker(largeText);
			mBuilder.setContentIntent(operation);
			mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
			mBuilder.setVibrate(new long[] { 1000, 1000 });
			mBuilder.setLights(Color.CYAN, 500, 500);
			mBuilder.setPriority(Notification.PRIORITY_MAX);
			// Add action buttons
			mBuilder.addAction(R.drawable.ic_action_navigation_more_horiz, getString(R.string.notification_action_details),
					operation);
			mBuilder.addAction(R.drawable.ic_action_social_share, getString(R.string.share_with), sharePendingIntent);

			// Add big text
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(largeText);
			mBuilder.setStyle(bigTextStyle);

			// Add Bitmap if android version is L or cause an exception
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				try
				{
					Bitmap thumbnail = AppUtils
							.loadScaledBitmap(fact.getImage(), getApplicationContext(), 100, 100, 40.0F);
					mBuilder.setLargeIcon(thumbnail);
				}
				catch (IOException e)
				{
					// Show the notification without a thumbnail
				}

			}

			// Registering an existing channel id again keeps the user's changes, so doing it for
			// every fact only makes sure the channel exists before notify.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				// Register Notification Channel
				CharSequence name = getString(R.string.notification_channel_name);
				String description = getString(R.string.notification_channel_desc);
				NotificationChannel mChannel = new NotificationChannel(
						"birds", name, NotificationManager.IMPORTANCE_HIGH);
				mChannel.setDescription(description);
				mChannel.enableLights(true);
				mChannel.setLightColor(Color.CYAN);
				mChannel.setVibrationPattern(new long[] { 1000, 1000 });
				mChannel.enableVibration(true);
				manager.createNotificationChannel(mChannel);
			}

			// Build notification
			Notification notification = mBuilder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			// Push notification. Fixed id 0 makes a new fact replace the one on screen.
			manager.notify(0, notification);

			Log.e("FactNotificationService", "pushNotification - done");
		}

		/**
		 * Runs on the AsyncTask worker thread. If no fact is found it stays null, and
		 * showNotification returns early; the alarm is re-armed and the service stops either way.
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			// Get fact from database
			fact = RecordDatabase.getInstance(MainApplication.getAppContext()).getRandomRecordFact();
			return null;
		}

		/**
		 * Runs on the main thread after doInBackground. rescheduleAlarm reads the preference
		 * again, so turning notifications off during the run leaves no alarm armed.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			showNotification();

			// Order: post the notification, re-arm, then stop.
			rescheduleAlarm();

			stopSelf();

			RecordFactNotificationService.this.onDestroy();
		}
	}
}
