/*
 * Fetches announcements from a remote endpoint as queued background work and stores the new ones.
 * enqueueSync queues the job, and onHandleWork initialises preferences and the database before
 * SyncTask requests the "/topics/birds" list. On a successful request, each announcement not yet
 * stored has its image downloaded and is inserted, and the first three new ones also raise a
 * notification. After that the store is reset, duplicates are removed, the sync time is saved and
 * a local "pushNotification" broadcast is sent. The database field is set in onHandleWork and read
 * later by processNotification and SyncTask.
 */
package com.dorlenix.birdsinfo.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorlenix.birdsinfo.NavigationActivity;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.BitmapUtils;
import com.dorlenix.birdsinfo.helpers.NotificationHelper;
import com.dorlenix.birdsinfo.model.Announcement;

import common.base.app.http.HttpResult;
import common.base.app.http.HttpTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class NotificationSyncJobIntentService extends JobIntentService
{
	/**
	 * Holds the request in flight; it is cleared when the request finishes or is cancelled.
	 */
	private SyncTask syncTask = null;
	private RecordDatabase database;

	private NotificationHelper notificationHelper;

	/**
	 * Downloads the image when a URL is present and stores it as bytes, or null when there is none
	 * or the download fails. It then inserts the row and optionally notifies with the new row id.
	 * It needs database to have been set in onHandleWork.
	 */
	private void processNotification(Announcement announcement, boolean showNotification)
	{
		String imageUrl = announcement.getImageUrl();
		Bitmap bitmap = null;

		if (!TextUtils.isEmpty(imageUrl))
		{
			bitmap = BitmapUtils.downloadBitmap(imageUrl);
		}

		announcement.setImage(bitmap != null ? BitmapUtils.toByteArray(bitmap) : null);

		long announcementId = database.insertAnnouncement(announcement);

		if (showNotification)
		{
			sendNotification(announcement, announcementId, bitmap);
		}
	}

	public static void enqueueSync(Context context)
	{
		// JobIntentService needs the same job id, 1000 here, on every enqueue for this class; the
		// intent carries no extras.
		enqueueWork(context, NotificationSyncJobIntentService.class, 1000,
				new Intent(context, NotificationSyncJobIntentService.class));
	}

	private void sendNotification(Announcement announcement, long announcementId, Bitmap bitmapImage)
	{
		String title = announcement.getTitle();
		String message = announcement.getMessage();
		String timestamp = announcement.getTimestamp();
		String imageUrl = announcement.getImageUrl();

		// The stored id goes in as a string "key", and the send methods parse it back into the
		// notification id.
		Intent tapIntent = new Intent(getApplicationContext(), NavigationActivity.class);
		tapIntent.putExtra("message", message);
		tapIntent.putExtra("drawerTag", 5);
		tapIntent.putExtra("key", String.valueOf(announcementId));
		tapIntent.putExtra("called_from_widget", true);

		if (!TextUtils.isEmpty(imageUrl) && bitmapImage != null)
		{
			sendImageNotification(getApplicationContext(), title, Html.fromHtml(message).toString(), timestamp, tapIntent,
					bitmapImage);
		}
		else
		{
			sendPlainNotification(getApplicationContext(), title, Html.fromHtml(message).toString(), timestamp, tapIntent);
		}
	}

	private void sendPlainNotification(Context context, String title, String messageText, String timestamp,
			Intent resultIntent)
	{
		notificationHelper = new NotificationHelper(context);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The id is the stored announcement's id, so announcements notified together keep one
		// notification each.
		int notificationId = Integer.parseInt(resultIntent.getStringExtra("key"));
		notificationHelper.notifyUser(notificationId, title, messageText, timestamp, resultIntent);
	}

	private void sendImageNotification(Context context, String title, String messageText, String timestamp,
			Intent resultIntent, Bitmap bitmap)
	{
		notificationHelper = new NotificationHelper(context);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		int notificationId = Integer.parseInt(resultIntent.getStringExtra("key"));
		notificationHelper.notifyUserWithBitmap(notificationId, title, messageText, timestamp, resultIntent, bitmap);
	}

	private void startSync(Context context)
	{
		syncTask = new SyncTask(context);
		syncTask.fetchNotifications();
	}

	private void notifyUpdate()
	{
		AppPreferences.getInstance().setLastNotificationSyncTime(new Date());

		// notify progress
		Intent updateIntent = new Intent("pushNotification");
		LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		// Runs on JobIntentService's worker thread; preferences and the database must be ready
		// before startSync, because the result handling uses both.
		AppPreferences.init(this);

		// Init DB
		database = RecordDatabase.getInstance(this);

		startSync(this);
	}

	private class SyncTask extends HttpTask<List<Announcement>>
	{

		SyncTask(Context context)
		{
			super(context);
		}

		public void fetchNotifications()
		{
			String remoteURL = String.format("https://%s/synch.svc/Global/Notifications/Get/?topic=%s",
					"api.sightings.example", "/topics/birds");
			execute(remoteURL);
		}

		@Override
		protected void onPostExecute(HttpResult result)
		{
			syncTask = null;
			// Only a successful result changes anything; on failure the database, the sync time
			// and the broadcast are all left untouched.
			if (result.isSuccess())
			{
				List<Announcement> announcementList = parseNotifications(result.getData());
				if (!announcementList.isEmpty())
				{
					// Counts only new announcements. With five parsed items where the second is
					// already stored, items 1, 3 and 4 get notify 1, 2 and 3 and show
					// notifications, while item 5 gets 4 and is stored silently.
					int notify = 1;
					for (Announcement announcement : announcementList)
					{
						if (!database.isAnnouncementStored(announcement))
						{
							// Only the first three new announcements raise a notification
							processNotification(announcement, notify <= 3);
							notify++;
						}
					}
				}
				// These cleanup steps and notifyUpdate run even when the parsed list is empty, as
				// long as the request succeeded.
				database.resetStore();
				database.removeDuplicateAnnouncements();

				notifyUpdate();
			}
		}

		protected List<Announcement> parseNotifications(Object data)
		{
			List<Announcement> announcements = new ArrayList<Announcement>();

			// The result data must be a JSONArray, or the cast throws; null gives an empty list,
			// and the server's order is kept.
			JSONArray arrJson = (JSONArray)data;
			if (arrJson != null)
			{
				for (int i = 0; i < arrJson.length(); i++)
				{
					JSONObject announcementJson = arrJson.optJSONObject(i);
					Announcement announcement = new Announcement(announcementJson);
					announcements.add(announcement);
				}
			}
			return announcements;
		}

		@Override
		protected void onCancelled()
		{
			syncTask = null;
		}
	}
}
