/*
 * Handles Firebase Cloud Messaging for the app. On a new token it subscribes to topics, stores the
 * token and sends a local broadcast. On each message it either posts a random bird fact from the
 * local database (bird_facts topic) or turns a data payload into a stored Announcement with a
 * notification that opens NavigationActivity. Announcement notifications go through
 * NotificationHelper, while fact notifications are built inline on the "birds" channel. The
 * database and helper fields are fetched again on each use, so nothing carries over between
 * messages.
 */
package com.dorlenix.birdsinfo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorlenix.birdsinfo.MainApplication;
import com.dorlenix.birdsinfo.NavigationActivity;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.RecordDetailActivity;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.AppUtils;
import com.dorlenix.birdsinfo.helpers.BitmapUtils;
import com.dorlenix.birdsinfo.helpers.NotificationHelper;
import com.dorlenix.birdsinfo.model.Announcement;
import com.dorlenix.birdsinfo.model.Credit;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("NewApi")
public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

	/**
	 * Public static value set as the action of the fact-detail intent in pushFactNotification;
	 * RecordFactNotificationService declares the same string for its own detail intents.
	 */
	public static String widgetAction = "WidgetViewRecordInfo";

	private NotificationHelper notificationHelper;
	private RecordDatabase database;

	private void sendImageNotification(Context context, String title, String messageText, String timestamp,
			Intent resultIntent, Bitmap bitmap)
	{
		notificationHelper = new NotificationHelper(context);
		// NEW_TASK with CLEAR_TASK makes a tap start the target activity in a fresh task, clearing
		// any existing one.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Whole seconds since the epoch wrapped into int range, e.g. 3,000,000,000,000 ms gives
		// 3,000,000,000 s, and modulo 2,147,483,647 that is 852,516,353. Two messages within the
		// same second get the same id, so the later notification replaces the earlier one.
		int notificationId = (int)(new Date().getTime() / 1000L % Integer.MAX_VALUE);
		notificationHelper.notifyUserWithBitmap(notificationId, title, messageText, timestamp, resultIntent, bitmap);
	}

	private void subscribeAndStoreToken(String token)
	{
		// init comes before getInstance so the preferences singleton is ready even when this
		// service is the first component running in the process.
		AppPreferences.init(getApplicationContext());

		// Only admin users are subscribed to the "testing" and "bird_facts" topics here; the
		// subscribe calls are asynchronous and their result is not checked.
		if (AppPreferences.getInstance().isAdminUser())
		{
			// Notifications for Admin
			FirebaseMessaging.getInstance().subscribeToTopic("testing");
			FirebaseMessaging.getInstance().subscribeToTopic("bird_facts");
		}

		AppPreferences.getInstance().setRegId(token);
	}

	/**
	 * Expects the fields under a "data" object. "title" and "message" are required, and a missing
	 * one raises a JSONException that is logged, so nothing is stored or shown. The other keys
	 * fall back to empty strings, or false for is_background, which is only logged.
	 */
	private void handleDataPayload(JSONObject json)
	{
		Log.e(TAG, "push json: " + json.toString());

		try
		{
			JSONObject data = json.getJSONObject("data");

			String title = data.getString("title");
			String message = data.getString("message");
			boolean isBackground = data.optBoolean("is_background");

			// Optional parameters
			String imageUrl = data.optString("image");
			String link = data.optString("url");
			if (link == null)
			{
				link = "";
			}
			String timestamp = data.optString("timestamp");
			String expiresOn = data.optString("expireson");
			JSONObject payload = data.optJSONObject("payload");
			String source = data.optString("source");
			String type = data.optString("type");

			Log.e(TAG, "title: " + title);
			Log.e(TAG, "message: " + message);
			Log.e(TAG, "isBackground: " + isBackground);
			if (payload != null)
			{
				Log.e(TAG, "payload: " + payload.toString());
			}
			Log.e(TAG, "imageUrl: " + imageUrl);
			Log.e(TAG, "source: " + source);
			Log.e(TAG, "type: " + type);
			Log.e(TAG, "link: " + link);
			Log.e(TAG, "timestamp: " + timestamp);
			Log.e(TAG, "expireson: " + expiresOn);

			Bitmap bitmapImage = null;

			// The image is downloaded on this thread before anything is saved; a failed download
			// leaves the bitmap null, which stores no image bytes and takes the plain notification
			// path.
			if (!TextUtils.isEmpty(imageUrl))
			{
				bitmapImage = BitmapUtils.downloadBitmap(imageUrl);
			}

			Context context = MainApplication.getAppContext();

			// Save locally and update widget
			database = RecordDatabase.getInstance(context);
			Announcement announcement = new Announcement(-1, title, message, timestamp, link, imageUrl, source, type,
					false);
			announcement.setExpirationDate(expiresOn);
			announcement.setImage(bitmapImage != null ? BitmapUtils.toByteArray(bitmapImage) : null);
			// The returned row id is what the tap intent carries as "key", so the announcement
			// must be inserted before the intent is built.
			long announcementId = database.insertAnnouncement(announcement);
			Log.e(TAG, "announcementId = " + announcementId);
			database.resetStore();

			// The tap intent passes the message, drawerTag 5, the stored announcement id as a
			// string, and called_from_widget true to NavigationActivity.
			Intent tapIntent = new Intent(context, NavigationActivity.class);
			tapIntent.putExtra("message", message);
			tapIntent.putExtra("drawerTag", 5);
			tapIntent.putExtra("key", String.valueOf(announcementId));
			tapIntent.putExtra("called_from_widget", true);

			// The image layout needs both a non-empty URL and a decoded bitmap. Html.fromHtml
			// strips markup so the notification shows plain text.
			if (!TextUtils.isEmpty(imageUrl) && bitmapImage != null)
			{
				// If Image available, show notification with image
				sendImageNotification(context, title, Html.fromHtml(message).toString(), timestamp, tapIntent,
						bitmapImage);
			}
			else
			{
				sendNotification(context, title, Html.fromHtml(message).toString(), timestamp, tapIntent);
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Json Exception: " + e.getMessage(), e);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Posts a high-priority notification for a random fact from the local database. The tap action
	 * and the Details button open RecordDetailActivity for that record, and the Share button opens
	 * a chooser with the fact text. The method returns without recording the time below Lollipop,
	 * when fact notifications are off, or when offline.
	 */
	private void pushFactNotification()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			// No Notifications on Android prior to 5.0 (Lollipop)
			Log.e(TAG, "SDK below L");
			return;
		}
		else if (!AppPreferences.getInstance().isRecordFactNotificationOn())
		{
			Log.e(TAG, "isRecordFactNotificationOn - false");
			return;
		}
		else if (!AppUtils.isOnline())
		{
			// Skip while offline
			return;
		}

		// Mark time
		AppPreferences.getInstance().setLastFactNotificationTime(new Date());

		Context context = MainApplication.getAppContext();

		// Get new fact from DB
		database = RecordDatabase.getInstance(context);
		// getRandomRecordFact may return null, which is handled below; by then the
		// last-notification time has already been saved.
		Credit recordOfTheDay = database.getRandomRecordFact();

		Log.e(TAG, "pushNotification - start");
		if (!AppPreferences.getInstance().isRecordFactNotificationOn())
		{
			Log.e(TAG, "pushNotification - false");
			return;
		}
		else if (recordOfTheDay == null)
		{
			Log.e(TAG, "pushNotification - fact null");
			return;
		}
		Log.e(TAG, "pushNotification - send");

		// create manager instance
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent detailIntent = new Intent(context, RecordDetailActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(RecordDetailActivity.class);
		stackBuilder.addNextIntent(detailIntent);

		// "key" is the fact's record id; CLEAR_TOP with SINGLE_TOP reuses a RecordDetailActivity
		// already on top instead of stacking another copy.
		detailIntent.putExtra("key", recordOfTheDay.getRecordId());
		detailIntent.putExtra("called_from_widget", true);
		detailIntent.setAction(widgetAction);
		detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// activity response for tap action
		PendingIntent operation = PendingIntent
				.getActivity(context, 0, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String largeText = recordOfTheDay.getFact();

		// Share intent
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				String.format("%s - %s", getString(R.string.notification_fact_title), largeText));
		shareIntent.setType("text/plain");
		// Both PendingIntents use request code 0 but wrap different intents, so they stay
		// separate; FLAG_UPDATE_CURRENT makes a reused one carry the newest fact's extras.
		PendingIntent sharePendingIntent = PendingIntent
				.getActivity(context, 0, Intent.createChooser(shareIntent, getString(R.string.share_with)),
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Create builder
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "birds");

		// On Android O and later, the "birds" channel created below controls sound, vibration,
		// lights and importance; these builder settings take effect only on older versions.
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
						.loadScaledBitmap(recordOfTheDay.getImage(), context, 100, 100, 40.0F);
				mBuilder.setLargeIcon(thumbnail);
			}
			catch (IOException e)
			{
				// Show the notification without a thumbnail
			}

		}

		// Creating a channel whose id already exists keeps the user's changes to it, so doing this
		// for every fact only makes sure the channel exists before notify.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Register Notification Channel
			CharSequence name = getString(R.string.notification_channel_name);
			String description = getString(R.string.notification_channel_desc);
			NotificationChannel mChannel = new NotificationChannel("birds", name,
					NotificationManager.IMPORTANCE_HIGH);
			mChannel.setDescription(description);
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.CYAN);
			mChannel.setVibrationPattern(new long[] { 1000, 1000 });
			mChannel.enableVibration(true);
			manager.createNotificationChannel(mChannel);
		}

		// Build notification
		Notification notification = mBuilder.build();
		// The notification is posted with fixed id 0, so each new fact replaces the one on screen.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		// Push notification
		manager.notify(0, notification);

		Log.e(TAG, "pushNotification - done");
	}

	private void sendRegistrationToServer(final String token)
	{
		Log.e(TAG, "sendRegistrationToServer");
	}

	private void sendNotification(Context context, String title, String messageText, String timestamp,
			Intent resultIntent)
	{
		notificationHelper = new NotificationHelper(context);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		int notificationId = (int)(new Date().getTime() / 1000L % Integer.MAX_VALUE);
		notificationHelper.notifyUser(notificationId, title, messageText, timestamp, resultIntent);
	}

	/**
	 * Logs the sender and data, then routes the message. bird_facts-topic messages go to
	 * pushFactNotification, and any other message with a non-empty data map goes to
	 * handleDataPayload. A message from another sender with an empty data map does nothing.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		if (remoteMessage == null)
		{
			return;
		}

		String from = remoteMessage.getFrom();
		Log.e(TAG, "From Topic: " + from);

		if (remoteMessage.getData().size() > 0)
		{
			String data = remoteMessage.getData().toString();
			Log.e(TAG, "Payload: " + data);
		}

		// Messages from the "bird_facts" topic never reach the data path, even when they carry data.
		if ("/topics/bird_facts".equals(from))
		{
			// Push local fact notification
			pushFactNotification();
			return;
		}

		if (remoteMessage.getData().size() > 0)
		{
			// Data payload exists

			try
			{
				String jsonString = remoteMessage.getData().toString();
				Log.e(TAG, "Data Payload: " + jsonString);

				// The text parsed here is the data map's toString; a parse failure is logged by
				// the catch below and the message is dropped.
				JSONObject data = new JSONObject(jsonString);
				handleDataPayload(data);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Exception: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Every install is subscribed to "global" and "birds" here, while the admin topics and token
	 * storage follow in subscribeAndStoreToken. The "registrationComplete" local broadcast hands
	 * the token to any receiver registered in this process.
	 */
	@Override
	public void onNewToken(String token)
	{
		FirebaseMessaging.getInstance().subscribeToTopic("global");
		FirebaseMessaging.getInstance().subscribeToTopic("birds");

		subscribeAndStoreToken(token);

		sendRegistrationToServer(token);

		// Notify that registration is complete
		Intent registrationComplete = new Intent("registrationComplete");
		registrationComplete.putExtra("token", token);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}
}
