/*
 * Posts app notifications that open a given activity when tapped. A big-picture notification is
 * used when a bitmap is supplied, and a text notification otherwise. notifyUserWithBitmap skips
 * empty messages, builds the PendingIntent and a builder on the birds channel, hands them to one
 * of the two show methods, and then plays the app's notification sound. Each show method fills the
 * builder, creates the birds channel on Android 8.0 and later, and posts under the caller's id, so
 * reusing an id replaces the earlier notification.
 */
package com.dorlenix.birdsinfo.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dorlenix.birdsinfo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getSimpleName();
    private Context context;

    public NotificationHelper(Context context){
        this.context = context;
    }

    /**
     * Parses with the device's default time zone and locale. Text that cannot be parsed returns 0,
     * so the notification time falls back to the epoch.
     */
    public static long parseTimestamp(String timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date date = sdf.parse(timestamp);
            return date.getTime();
        } catch (ParseException e) {
            Log.e(TAG, "Exception", e);
            return 0;
        }
    }

    private void showBigPictureNotification(Bitmap bitmap, int uniqueID, NotificationCompat.Builder mBuilder,  int icon,  String title,    String message,   String timeStamp,   PendingIntent resultPendingIntent,  Uri alarmSound){
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        style.setBigContentTitle(title);
        // The expanded summary shows the message with its HTML markup stripped, while the
        // collapsed content text set below uses the raw message.
        style.setSummaryText(Html.fromHtml(message).toString());
        style.bigPicture(bitmap);
        mBuilder.setSmallIcon(icon);
        mBuilder.setTicker(title);
        // This placeholder time and the first small icon are overwritten further down by the
        // parsed timestamp and the record icon. The passed icon ends up only as the decoded large
        // icon.
        mBuilder.setWhen(0);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(title);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setSound(alarmSound);
        mBuilder.setStyle(style);
        mBuilder.setWhen(parseTimestamp(timeStamp));
        mBuilder.setSmallIcon(R.drawable.ic_notification_record);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
        mBuilder.setContentText(message);

        Notification notification = mBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The flags are OR-ed into the built notification, so flags already set by the builder are
        // kept.
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.notification_channel_name);
            String description = context.getString(R.string.notification_channel_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel whose id already exists does not change its importance or
            // vibration; only the name and description are updated.
            android.app.NotificationChannel channel = new android.app.NotificationChannel("birds", name, importance);
            channel.setDescription(description);

            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            // The pattern is delay, vibrate, pause, vibrate in milliseconds: start at once, buzz
            // 1000, wait 500, buzz 1000.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(uniqueID, notification);
    }


    private void showTextNotification(int uniqueID, NotificationCompat.Builder mBuilder,   int icon,  String title,    String message,   String timeStamp,   PendingIntent resultPendingIntent,  Uri alarmSound) {
        // The inbox style shows the whole message as a single expanded line.
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.addLine(message);

        mBuilder.setSmallIcon(icon);
        mBuilder.setTicker(title);
        mBuilder.setWhen(0);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(title);
        mBuilder.setTicker(title);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setSound(alarmSound);
        mBuilder.setStyle(style);

        // Before Android 8.0 these builder settings control vibration and lights; on 8.0 and later
        // the channel's settings take their place.
        mBuilder.setVibrate(new long[]{0, 1000, 500, 1000});
        mBuilder.setLights(Color.RED, 500, 500);

        mBuilder.setWhen(parseTimestamp(timeStamp));
        mBuilder.setSmallIcon(R.drawable.ic_notification_record);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
        mBuilder.setContentText(message);

        Notification notification = mBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.notification_channel_name);
            String description = context.getString(R.string.notification_channel_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            android.app.NotificationChannel channel = new android.app.NotificationChannel("birds", name, importance);
            channel.setDescription(description);

            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(uniqueID, notification);
    }

    public void playNotificationSound() {
        try {
            // Builds a URI for the raw resource named notification in this package. Any failure to
            // load or play it is logged rather than thrown.
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification");

            Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
            ringtone.play();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public void notifyUser(int uniqueID, String title, String message, String timeStamp, Intent intent) {
        notifyUserWithBitmap(uniqueID, title, message, timeStamp, intent, null);
    }

    public void notifyUserWithBitmap(int uniqueID, String title, String message, String timeStamp, Intent intent, Bitmap bitmapResponse) {
        // An empty or null message posts nothing and plays no sound.
        if(TextUtils.isEmpty(message)){
            return;
        }

        // Clear-top with single-top brings an existing instance of the target activity forward and
        // delivers the intent to it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 is used by every call, so intents that differ only in their extras map to
        // one PendingIntent, whose extras FLAG_UPDATE_CURRENT replaces with the latest ones.
        // FLAG_IMMUTABLE stops other apps from changing the intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "birds");

        Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification");

        int icon = R.drawable.icon;

        if(bitmapResponse != null) {
            showBigPictureNotification(bitmapResponse, uniqueID, mBuilder, icon, title, message, timeStamp, resultPendingIntent, alarmSound);
        } else {
            showTextNotification(uniqueID, mBuilder, icon, title, message, timeStamp, resultPendingIntent, alarmSound);
        }

        playNotificationSound();
    }
}
