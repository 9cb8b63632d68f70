// Stand-in for the maker's shared utility class (no registry serves it): keeps the version of the
// database asset last installed.
package common.base.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AdCounter {
    private static AdCounter instance;
    private final SharedPreferences prefs;

    private AdCounter(Context context) {
        prefs = context.getSharedPreferences("adcounter", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new AdCounter(context.getApplicationContext());
    }

    public static AdCounter getInstance() {
        return instance;
    }

    public int getStoredCount() {
        return prefs.getInt("storedcount", 0);
    }

    public void setStoredCount(int count) {
        prefs.edit().putInt("storedcount", count).apply();
    }
}
