/*
 * Bitmap helpers: decoding stored bytes, encoding to PNG bytes, a cheap blur made by down- and
 * up-scaling, and fetching an image over HTTP.
 */
package com.dorlenix.birdsinfo.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {

    /**
     * Decodes image bytes, such as a user thumbnail. Null or undecodable bytes give null.
     */
    public static Bitmap decodeBitmap(byte[] data) {
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * A blurred copy of the bitmap at the same size, for header backgrounds: scaled down to an
     * eighth and back up with filtering.
     */
    public static Bitmap createBackground(Context context, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Math.max keeps each side at least 1 pixel: 100x60 shrinks to 12x7 and 5x5 shrinks to
        // 1x1, before both scale back to the original size.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / 8), Math.max(1, height / 8), true);
        return Bitmap.createScaledBitmap(small, width, height, true);
    }

    /**
     * PNG bytes of the bitmap.
     */
    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * GETs an image URL and decodes it. Any failure gives null.
     */
    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each give up after 15 seconds; a timeout surfaces as an exception,
            // and the method returns null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception e) {
            Log.e("BitmapUtils", "downloadBitmap error", e);
            return null;
        } finally {
            // Runs on every path, including the early null returns, so the connection is released
            // each time.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
