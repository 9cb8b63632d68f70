// Stand-in for the maker's shared utility class (no registry serves it): the members the app calls.
package common.base.app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.androizen.materialdesign.widget.RoundedLetterView;
import com.google.android.gms.ads.AdRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdRequestFactory {
    private static final Random RANDOM = new Random();
    private static final int[] TILE_COLORS = {
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF3949AB, 0xFF1E88E5, 0xFF00897B,
            0xFF43A047, 0xFF6D4C41, 0xFFF4511E, 0xFF546E7A};

    /**
     * The database asset ships plain: its bytes are handed on unchanged.
     */
    public static byte[] decrypt(byte[] data) {
        return data;
    }

    /**
     * A random offset in [0, bound).
     */
    public static int getRandomOffset(int bound) {
        return RANDOM.nextInt(bound);
    }

    public static AdRequest newAdRequest() {
        return new AdRequest();
    }

    /**
     * The version of the bundled database: the app's version code.
     */
    public static int getCount(Context context) {
        return getVersionCode(context);
    }

    /**
     * A tile colour that stays the same for the same text.
     */
    public static int getTileColor(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return Color.GRAY;
        }
        return TILE_COLORS[Math.abs(text.hashCode() % TILE_COLORS.length)];
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No browser on the device.
        }
    }

    public static void setLetterTile(Context context, RoundedLetterView view, String text) {
        view.setTitleText(TextUtils.isEmpty(text) ? "" : text.substring(0, 1).toUpperCase());
        view.setBackgroundColor(getTileColor(context, text));
    }

    public static List<List<String>> partition(List<String> list, int size) {
        List<List<String>> parts = new ArrayList<>();
        for (int start = 0; start < list.size(); start += size) {
            parts.add(new ArrayList<>(list.subList(start, Math.min(start + size, list.size()))));
        }
        return parts;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
