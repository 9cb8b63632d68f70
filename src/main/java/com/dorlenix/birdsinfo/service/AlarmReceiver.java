/*
 * Keeps the four-hour bird-fact alarm in step with the user's setting. When a broadcast arrives,
 * it initialises the database and preferences and cancels any pending alarm that targets
 * RecordFactNotificationService. If fact notifications are on, it then schedules the next start.
 */
package com.dorlenix.birdsinfo.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.helpers.AppPreferences;

public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.e("AlarmReceiver", "AlarmReceiver - start");
		// Init DB
		RecordDatabase.getInstance(context);

		// Init Preferences
		AppPreferences.init(context);

		Intent startIntent = new Intent(context, RecordFactNotificationService.class);
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Same context, request code 0 and target service as in
		// RecordFactNotificationService.rescheduleAlarm, so both build one PendingIntent and
		// cancel removes whichever alarm is pending.
		PendingIntent alarmIntent = PendingIntent.getService(context, 0, startIntent, PendingIntent.FLAG_IMMUTABLE);

		// Cancel the older alarms
		alarmMgr.cancel(alarmIntent);

		// Four hours
		long recordFactNotificationFrequency = 14400000L;
		if (AppPreferences.getInstance().isRecordFactNotificationOn())
		{
			Log.e("AlarmReceiver", "AlarmReceiver - Alarm set");
			// From M on, a single exact alarm is set and the service re-arms it after each run.
			// Earlier versions get an inexact alarm repeating every 14,400,000 ms, which is why
			// rescheduleAlarm returns early below M.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + recordFactNotificationFrequency, alarmIntent);
			}
			else
			{
				alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + recordFactNotificationFrequency, recordFactNotificationFrequency,
						alarmIntent);
			}
		}
	}
}
