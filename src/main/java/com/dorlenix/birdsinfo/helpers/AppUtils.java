/*
 * Static helpers shared by screens: activity transitions with the app's animations, scheduling and
 * cancelling the fact notification, rounded asset thumbnails, a network check, file-name cleaning
 * and size-text conversion.
 */
package com.dorlenix.birdsinfo.helpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.dorlenix.birdsinfo.MainApplication;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.service.AlarmReceiver;
import com.dorlenix.birdsinfo.service.RecordFactNotificationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import common.base.app.util.AdRequestFactory;

public class AppUtils {
    /**
     * Category id to the string resource of its icon glyph.
     */
    public static final Map<String, Integer> categoryIcons = new HashMap<>();

    static {
        // Keys are category ids as text, "1" to "7"; any other id has no entry, and get returns
        // null for it.
        categoryIcons.put("1", R.string.material_icon_category_1);
        categoryIcons.put("2", R.string.material_icon_category_2);
        categoryIcons.put("3", R.string.material_icon_category_3);
        categoryIcons.put("4", R.string.material_icon_category_4);
        categoryIcons.put("5", R.string.material_icon_category_5);
        categoryIcons.put("6", R.string.material_icon_category_6);
        categoryIcons.put("7", R.string.material_icon_category_7);
    }

    public static void startActivity(Activity activity, Intent intent) {
        // overridePendingTransition must come right after startActivity to apply to that launch.
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    public static void finishTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    /**
     * AlarmReceiver cancels the fact alarm and sets the next one while the setting is on.
     */
    public static void scheduleFactNotification(Context context) {
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
    }

    public static void cancelFactNotification(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, RecordFactNotificationService.class);
        // AlarmManager.cancel drops alarms whose PendingIntent matches this one by intent and
        // request code 0. The alarm is only removed if it was set with the same service intent and
        // code.
        alarmMgr.cancel(PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Decodes an asset image, scales it to width x height and rounds its corners. An undecodable
     * asset gives null.
     */
    public static Bitmap loadScaledBitmap(String assetPath, Context context, int width, int height, float radius) throws IOException {
        InputStream input = context.getAssets().open(assetPath);
        Bitmap source = BitmapFactory.decodeStream(input);
        // The stream is closed before the null check so an undecodable asset does not leave it
        // open; an IOException from open propagates to the caller.
        input.close();
        if (source == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A CLAMP shader the same size as the output paints the scaled image exactly once.
        // drawRoundRect then leaves the corners transparent in the ARGB_8888 output, and radius 0
        // gives a plain rectangle.
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return output;
    }

    public static boolean isOnline() {
        return AdRequestFactory.isNetworkAvailable(MainApplication.getAppContext());
    }

    public static String sanitizeFileName(String name) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes one
        // underscore, e.g. "Blue Jay?.jpg" gives "Blue_Jay_.jpg".
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Splits a length in cm such as "8-10" into its values, converted to inches for the unit "in".
     * E.g. ("25.4-50.8", "in") gives ["10", "20"]; a value that is not a number is kept as it is.
     */
    public static List<String> convertSize(String length, String unit) {
        List<String> values = new ArrayList<>();
        // The split also takes a leading minus: "-5" splits into "" and "5", and the empty part is
        // skipped, giving ["5"].
        for (String part : length.split("-")) {
            String value = part.trim();
            if (value.isEmpty()) {
                continue;
            }
            try {
                double number = Double.parseDouble(value);
                if ("in".equalsIgnoreCase(unit)) {
                    number = number / 2.54;
                }
                // One decimal place, with a trailing ".0" removed: 12.34 gives "12.3" and 10.0
                // gives "10". The unit check ignores case, so "IN" also converts.
                value = String.format(Locale.US, "%.1f", number).replaceAll("\\.0$", "");
            } catch (NumberFormatException e) {
                // keep the text
            }
            values.add(value);
        }
        return values;
    }
}
