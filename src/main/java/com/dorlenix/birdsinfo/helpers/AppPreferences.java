/*
 * Wraps the app's default SharedPreferences as a process-wide singleton covering login state,
 * notification switches, sync timestamps, display and search settings, and cached database counts.
 * init must run before any other call, because the preferences context and the record database
 * live in static fields that it fills. Count getters read a cached string but compute their
 * default through fetchAndStoreCount, which queries the database and writes the result back. Every
 * writer uses commit, so each change is written synchronously before the method returns.
 */
package com.dorlenix.birdsinfo.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.filter.Language;
import com.dorlenix.birdsinfo.model.BirdQuery;
import com.dorlenix.birdsinfo.model.SearchCriteria;
import com.dorlenix.birdsinfo.model.UserProfile;

import java.util.Date;

import common.base.app.util.AdCounter;

public class AppPreferences {
    /**
     * Created eagerly. The singleton holds no state of its own; it works on the static context and
     * database below.
     */
    private static AppPreferences instance = new AppPreferences();
    private static Context appContext;
    private static RecordDatabase database;

    private AppPreferences(){ }
    public static AppPreferences getInstance(){ return instance; }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * Must be called before any getter or setter, otherwise getPrefs and the count methods see a
     * null context or database. The context is held in a static field for the life of the process.
     */
    public static void init(Context context) {
        AppPreferences.appContext = context;
        AdCounter.init(context);
        database = RecordDatabase.getInstance(context);
    }

    /**
     * Compares the stored profile's email, ignoring case, against two fixed admin addresses. No
     * stored profile means not admin.
     */
    public boolean isAdminUser() {
        UserProfile user = getUser();
        return user != null && ("first.admin@birds.example".equalsIgnoreCase(user.getEmail()) || "second.admin@birds.example".equalsIgnoreCase(user.getEmail()));
    }

    /**
     * On Lollipop and later the flag is kept under a separate key with an _l suffix, so a value
     * saved under the plain key is not read there. setNotificationOn applies the same rule, and
     * the two must stay in step. Defaults to off.
     */
    public boolean isNotificationOn() {
        String key = "notificationon";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            key = key + "_l";
        }

        return getPrefs().getBoolean(key, false);
    }

    /**
     * Defaults to on when never set, unlike the general notification flag.
     */
    public boolean isRecordFactNotificationOn() {
        return getPrefs().getBoolean("recordfactnotification", true);
    }

    public boolean isLoggedIn() {
        return getUser() != null;
    }

    /**
     * Logs the user out. It unsubscribes from both messaging topics, then removes the profile,
     * token and last sync date, so getUser and isLoggedIn report no user. Other settings and
     * cached counts are kept.
     */
    public void clearUserData() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("testing");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("bird_facts");

        Editor editor = getPrefs().edit();
        editor.remove("userjson");
        editor.remove("usertoken");
        editor.remove("lastsyncdate");
        editor.commit();
    }

    /**
     * Drops every cached count so that the next getter recomputes it. The per-language widget keys
     * are built with the same prefix and lowercase enum name that getWidgetRecordCount uses.
     */
    public void clearCounts() {
        Editor editor = getPrefs().edit();
        editor.remove("recordcount");
        editor.remove("threatenedrecordcount");
        editor.remove("categorycount");
        editor.remove("photocount");
        editor.remove("statecount");
        editor.remove("contributorcount");
        editor.remove("factcount");
        editor.remove("widgetphotocount");

        for (Language lang : Language.values()) {
            editor.remove("widgetrecordcount_" + lang.name().toLowerCase());
        }

        editor.commit();
    }

    public void setRegId(String token) {
        Editor editor = getPrefs().edit();
        editor.putString("regId", token);
        editor.commit();
    }

    /**
     * Stored as epoch milliseconds in string form; getLastFactNotificationTime parses it back with
     * Long.parseLong.
     */
    public void setLastFactNotificationTime(Date date) {
        Editor editor = getPrefs().edit();
        editor.putString("lastfactnotificationtime", String.valueOf(date.getTime()));
        editor.commit();
    }

    public void setLastNotificationSyncTime(Date date) {
        Editor editor = getPrefs().edit();
        editor.putString("lastnotificationsynctime", String.valueOf(date.getTime()));
        editor.commit();
    }

    public void setLastSyncDate(String date) {
        Editor editor = getPrefs().edit();
        editor.putString("lastsyncdate", date);
        editor.commit();
    }

    public void setUserJson(String userJson) {
        Editor editor = getPrefs().edit();
        editor.putString("userjson", userJson);
        editor.commit();
    }

    public void setUserToken(String token) {
        Editor editor = getPrefs().edit();
        editor.putString("usertoken", token);
        editor.commit();
    }

    public void setNotificationOn(boolean enable) {
        String key = "notificationon";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            key = key + "_l";
        }

        Editor editor = getPrefs().edit();
        editor.putBoolean(key, enable);
        editor.commit();
    }

    public void setWizardJson(String wizardJson) {
        Editor editor = getPrefs().edit();
        editor.putString("wizardjson", wizardJson);
        editor.commit();
    }

    /**
     * Counts rows for a recognised key, stores the count as a string under that same key and
     * returns it. An unrecognised key stores and returns an empty string, which Integer.parseInt
     * in the int getters cannot parse, so only the listed keys should be passed.
     */
    public String fetchAndStoreCount(String key) {
        String value = "";

        if (key.equals("recordcount")) {
            value = String.valueOf(database.countRecords());
        } else if (key.equals("threatenedrecordcount")) {
            value = String.valueOf(database.countThreatenedRecords());
        } else if (key.equals("categorycount")) {
            value = String.valueOf(database.countCategories());
        } else if (key.equals("photocount")) {
            value = String.valueOf(database.countAnnouncements());
        } else if (key.equals("statecount")) {
            value = String.valueOf(database.countStateRecords());
        } else if (key.equals("contributorcount")) {
            value = String.valueOf(database.countContributors());
        } else if (key.equals("factcount")) {
            value = String.valueOf(database.countFacts());
        } else if (key.equals("widgetphotocount")) {
            value = String.valueOf(database.countWidgetPhotos());
        }

        Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.commit();

        return value;
    }

    /**
     * The stored key is keyPrefix plus the lowercase language name. getWidgetRecordCount and
     * clearCounts both rely on the prefix widgetrecordcount_.
     */
    public String storeWidgetCount(String keyPrefix, Language language) {
        String value = String.valueOf(database.countWidgetRecords(language));

        Editor editor = getPrefs().edit();
        editor.putString(keyPrefix + language.name().toLowerCase(), value);
        editor.commit();

        return value;
    }

    public int getCategoryCount() {
        // Java evaluates the default argument before getString runs, so each call recounts from
        // the database and stores that value before it is read back. The other count getters
        // follow the same pattern.
        String value = getPrefs().getString("categorycount", fetchAndStoreCount("categorycount"));
        return Integer.parseInt(value);
    }

    public int getContributorCount() {
        String value = getPrefs().getString("contributorcount", fetchAndStoreCount("contributorcount"));
        return Integer.parseInt(value);
    }

    public int getFactCount() {
        String value = getPrefs().getString("factcount", fetchAndStoreCount("factcount"));
        return Integer.parseInt(value);
    }

    public long getLastFactNotificationTime() {
        // A missing value yields 0, meaning no fact notification time has been stored yet.
        String value = getPrefs().getString("lastfactnotificationtime", "0");
        return Long.parseLong(value);
    }

    public long getLastNotificationSyncTime() {
        String value = getPrefs().getString("lastnotificationsynctime", "0");
        return Long.parseLong(value);
    }

    public String getLastSyncDate() {
        return getPrefs().getString("lastsyncdate", "");
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON gives a profile without a
     * user id, so such a profile counts as logged out.
     */
    public UserProfile getUser() {
        String userJson = getPrefs().getString("userjson", "");
        if (TextUtils.isEmpty(userJson)) {
            return null;
        }
        UserProfile user = new UserProfile(userJson);
        return user.getUserId() == null ? null : user;
    }

    public String getUserToken() {
        return getPrefs().getString("usertoken", "");
    }

    public int getNearbyHotspotsRange() {
        return getPrefs().getInt("nearbyhotspotsrange", 5);
    }

    public String getViewType() {
        return getPrefs().getString("viewtype", "grid");
    }

    public String getSearchCondition() {
        return getPrefs().getString("searchcondition", "contains");
    }

    /**
     * Maps the stored text through MatchMode.fromName; the default text is contains.
     */
    public SearchCriteria.MatchMode getSearchConditionType() {
        String condition = getSearchCondition();
        return SearchCriteria.MatchMode.fromName(condition);
    }

    public String getSearchField() {
        return getPrefs().getString("searchfield", "common");
    }

    /**
     * Only scientific, in any letter case, selects scientific-name search. Every other stored
     * value, including the default common, searches all names.
     */
    public SearchCriteria.SearchField getSearchFieldType() {
        String field = getSearchField();
        return "scientific".equalsIgnoreCase(field) ? SearchCriteria.SearchField.SCIENTIFIC_NAME : SearchCriteria.SearchField.RECORD_ALL_NAMES;
    }

    public String getSizeUnit() {
        return getPrefs().getString("sizeunit", "cm");
    }

    public String getRecordWidgetLanguage() {
        return getPrefs().getString("recordwidgetlanguage", "hindi");
    }

    public int getRecordCount() {
        String value = getPrefs().getString("recordcount", fetchAndStoreCount("recordcount"));
        return Integer.parseInt(value);
    }

    public int getStateCount() {
        String value = getPrefs().getString("statecount", fetchAndStoreCount("statecount"));
        return Integer.parseInt(value);
    }

    /**
     * Returns the current value for a known key as text, using each getter's default when unset.
     * Keys not listed here, including the count keys, return an empty string.
     */
    public String getPreferenceValue(String key) {
        String value = "";

        if (key.equals("viewtype")) {
            value = getViewType();
        } else if (key.equals("searchfield")) {
            value = getSearchField();
        } else if (key.equals("searchcondition")) {
            value = getSearchCondition();
        } else if (key.equals("recordwidgetlanguage")) {
            value = getRecordWidgetLanguage();
        } else if (key.equals("sizeunit")) {
            value = getSizeUnit();
        } else if (key.equals("recordfactnotification")) {
            value = String.valueOf(isRecordFactNotificationOn());
        } else if (key.equals("nearbyhotspotsrange")) {
            value = String.valueOf(getNearbyHotspotsRange());
        }

        return value;
    }

    public int getWidgetPhotoCount() {
        String value = getPrefs().getString("widgetphotocount", fetchAndStoreCount("widgetphotocount"));
        return Integer.parseInt(value);
    }

    public int getWidgetRecordCount(Language language) {
        // Same eager-default pattern as the other counts: storeWidgetCount recounts for this
        // language and writes widgetrecordcount_ plus the lowercase name before the read.
        String value = getPrefs().getString("widgetrecordcount_" + language.name().toLowerCase(), storeWidgetCount("widgetrecordcount_", language));
        return Integer.parseInt(value);
    }

    /**
     * With no saved wizard JSON this returns a fresh BirdQuery from the no-argument constructor;
     * otherwise the JSON is parsed into one.
     */
    public BirdQuery getWizard() {
        String wizardJson = getPrefs().getString("wizardjson", "");
        return TextUtils.isEmpty(wizardJson) ? new BirdQuery() : new BirdQuery(wizardJson);
    }
}
