/*
 * Robolectric tests that drive the settings screen, the fact alarm with its notification service,
 * the random-record home-screen widget and the database updater through the same entry points the
 * device uses: taps on preference rows and dialog entries, the launcher intent, the boot
 * broadcast, an alarm's PendingIntent and widget update broadcasts. Results are read back from
 * AppPreferences, the shadowed alarm, notification and widget managers, and the records database
 * file on disk. The static helpers open a SettingsActivity, find its PreferenceFragment and
 * ListView, and click rows by adapter position. The widget test depends on the nested shadow,
 * which the class-level Config installs for every test here.
 */
package com.dorlenix.birdsinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlenix.birdsinfo.appwidget.RandomRecordWidget;
import com.dorlenix.birdsinfo.database.DatabaseUpdater;
import com.dorlenix.birdsinfo.fragments.BaseListFragment;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.service.RecordFactNotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import common.base.app.util.AdCounter;

/**
 * The settings screen, the random-fact notification, the home-screen widget and the database
 * update.
 */
@Config(shadows = SettingsAndWidgetTest.ShadowProviderWidgetManager.class)
public class SettingsAndWidgetTest extends AppTestCase {

    /** The launcher updates every instance of a provider named by its component, as the device does. */
    @Implements(AppWidgetManager.class)
    public static class ShadowProviderWidgetManager extends ShadowAppWidgetManager {
        /**
         * Resolves the provider to its widget ids and passes them to the id-based update, so a
         * provider that updates by ComponentName reaches every widget createWidget made for it,
         * and getViewFor then returns the new views.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // If the provider has no widgets, the id array is empty and no widget is touched.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Runs the activity through its full startup with the given intent, then idles so work posted
     * during startup has run before callers look up the fragment and its list.
     */
    private static SettingsActivity openSettings(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static PreferenceFragment settingsFragment(SettingsActivity activity) {
        // The fragment must sit in android.R.id.content; if it is put anywhere else this returns
        // null and every helper below fails with a NullPointerException.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static ListView preferenceList(SettingsActivity activity) {
        // android.R.id.list is the ListView the framework PreferenceFragment inflates for its
        // rows, and it exists only once the fragment's view is created, which openSettings waits
        // for.
        return settingsFragment(activity).getView().findViewById(android.R.id.list);
    }

    private static Preference preference(SettingsActivity activity, String key) {
        return settingsFragment(activity).findPreference(key);
    }

    /** Taps the preference's row, as the user does. */
    private static int tapRow(SettingsActivity activity, String key) {
        // The adapter holds every preference, including ones not on screen, so the index found and
        // returned is an adapter position, which the range check later passes to getView.
        ListView list = preferenceList(activity);
        Preference preference = preference(activity, key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compared by identity, since the adapter items are the Preference objects that
            // findPreference returns.
            if (list.getAdapter().getItem(i) == preference) {
                // The adapter position minus the first visible position gives the child index of
                // the row on screen, e.g. position 7 with first visible 3 is child 4.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                // Idles so the click's handling, such as showing a list preference's dialog, is
                // complete before the caller inspects it.
                idle();
                return i;
            }
        }
        // A key that is not in the adapter fails with the key as the message.
        throw new AssertionError(key);
    }

    /** Opens a list preference and picks the entry with this label. */
    private static void choose(SettingsActivity activity, String key, String label) {
        tapRow(activity, key);
        // Takes the most recent dialog, so this relies on tapRow having just opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Matches the displayed label, not the stored value: "Scientific name" is picked here,
            // while AppPreferences later reports "scientific".
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                // Clicking through the dialog list's shadow is what the list preference receives
                // as the user's pick.
                shadowOf(items).performItemClick(i);
                idle();
                return;
            }
        }
        // A label missing from the dialog fails with the label as the message.
        throw new AssertionError(label);
    }

    @Test
    public void settingsStoreEachChoiceAsReadAndReturnOkToTheListBehind() {
        // The records database is installed first so that the search below has rows to match.
        installDatabase();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, launch).setup().get();
        // The first screen has to be attached before another screen can replace it.
        waitFor(() -> navigation.getSupportFragmentManager().findFragmentById(R.id.content_navigation) != null);
        // The fragment shown for index 6 must be a BaseListFragment, as the cast below requires.
        navigation.showScreen(6, null);
        idle();
        BaseListFragment<?> records = (BaseListFragment<?>) navigation.getSupportFragmentManager().findFragmentById(R.id.content_navigation);
        // With the default search settings "passer" matches nothing; this zero count is the
        // baseline the settings change has to alter.
        records.search("passer");
        RecyclerView list = records.getView().findViewById(R.id.item_list);
        assertEquals(0, list.getAdapter().getItemCount());

        // Index 10 starts SettingsActivity for a result instead of adding a fragment; the recorded
        // intent is kept so the result can be delivered back to it later.
        navigation.showScreen(10, null);
        Intent settingsIntent = shadowOf(navigation).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        SettingsActivity settings = openSettings(settingsIntent);
        assertNotNull(settings.getSupportActionBar());
        assertEquals("Settings", settings.getTitle().toString());
        // The summaries reflect the defaults before any choice is made, and the same rows are
        // checked again after the changes.
        assertEquals("Grid", preference(settings, "viewtype").getSummary());
        assertEquals("Contains", preference(settings, "searchcondition").getSummary());
        assertEquals("Hindi", preference(settings, "recordwidgetlanguage").getSummary());

        // Each choice goes through the real row tap and dialog, so what gets stored is the entry
        // value behind the label.
        choose(settings, "viewtype", "List");
        choose(settings, "searchfield", "Scientific name");
        choose(settings, "searchcondition", "Starts with");
        choose(settings, "recordwidgetlanguage", "Tamil");
        choose(settings, "sizeunit", "Inches");
        // The range row, scrolled into view, and its seek bar moved one step with the arrow key.
        ListView prefs = preferenceList(settings);
        int row = tapRow(settings, "nearbyhotspotsrange");
        // getView builds a fresh row view at that adapter position; its seek bar carries the
        // framework's internal seekbar id, not an app id.
        SeekBar seekBar = prefs.getAdapter().getView(row, null, prefs).findViewById(com.android.internal.R.id.seekbar);
        // One right-arrow press moves the bar by one step, which is why the check below only asks
        // for a range above 5 and not an exact value.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

        // Each list preference is checked on both sides: the summary shows the label, and
        // AppPreferences returns the stored value, e.g. "Starts with" is read back as
        // "starts_with".
        assertEquals("Scientific name", preference(settings, "searchfield").getSummary());
        assertEquals("Tamil", preference(settings, "recordwidgetlanguage").getSummary());
        AppPreferences prefsRead = AppPreferences.getInstance();
        assertEquals("list", prefsRead.getViewType());
        assertEquals("scientific", prefsRead.getSearchField());
        assertEquals("starts_with", prefsRead.getSearchCondition());
        assertEquals("tamil", prefsRead.getRecordWidgetLanguage());
        assertEquals("in", prefsRead.getSizeUnit());
        assertTrue(prefsRead.getNearbyHotspotsRange() > 5);

        // The action bar's up arrow.
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // The up arrow finishes the activity and reports RESULT_OK, because search and range
        // settings were changed.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The search in force is run again by scientific name.
        shadowOf(navigation).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        // Once the search runs again by scientific name, "passer" matches 3 records where it
        // matched 0 before.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void settingsWithoutSearchOrRangeChangesGoBackWithoutResult() {
        // Only the view type changes here, so the result stays RESULT_CANCELED and the list behind
        // has no reason to search again.
        SettingsActivity settings = openSettings(new Intent(context, SettingsActivity.class));
        choose(settings, "viewtype", "List");
        settings.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }

    @Test
    public void factNotificationSwitchSchedulesAndCancelsTheAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));
        SettingsActivity settings = openSettings(new Intent(context, SettingsActivity.class));
        // The switch starts on, so this first tap turns it off, as the false check below confirms.
        tapRow(settings, "recordfactnotification");
        // Advances the main looper by half a second so that anything the preference change posted,
        // including delayed tasks within that window, has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(AppPreferences.getInstance().isRecordFactNotificationOn());
        assertNull(alarms.getNextScheduledAlarm());

        tapRow(settings, "recordfactnotification");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(AppPreferences.getInstance().isRecordFactNotificationOn());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The scheduled PendingIntent has to target the notification service itself.
        assertEquals(RecordFactNotificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        tapRow(settings, "recordfactnotification");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void theAppsStartArmsTheFactAlarmOnlyWhenFactsAreOnAndNoneIsPending() throws Exception {
        installDatabase();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // commit writes synchronously, so the activity started next already reads the switch as
        // off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("recordfactnotification", false).commit();
        Robolectric.buildActivity(NavigationActivity.class, launch).setup();
        idle();
        // With facts off, starting the app schedules no alarm.
        assertNull(alarms.peekNextScheduledAlarm());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("recordfactnotification", true).commit();
        Robolectric.buildActivity(NavigationActivity.class, launch).setup();
        idle();
        // peek leaves the alarm in the shadow's list, which the single-alarm count after the third
        // start depends on.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(RecordFactNotificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // A later start leaves the pending alarm where it is.
        Thread.sleep(10);
        Robolectric.buildActivity(NavigationActivity.class, launch).setup();
        idle();
        // One alarm with an unchanged trigger time shows the third start neither added a second
        // alarm nor replaced the first.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(alarm.getTriggerAtMs(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void bootSetsTheAlarmWhoseServiceNotifiesAFactAndRearmsFourHoursOn() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));
        // setPackage limits the broadcast to this app's receivers.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // Four hours is 4 × 60 × 60 × 1000 = 14,400,000 ms.
        long fourHours = 4 * 60 * 60 * 1000L;
        // A one-minute tolerance covers the time between the alarm being scheduled and this check.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - fourHours) < 60000);

        // The alarm fires: its PendingIntent starts the service.
        alarm.operation.send();
        // Sending the PendingIntent records the started service on the application's shadow, and
        // that intent is reused to build the service.
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(RecordFactNotificationService.class.getName(), started.getComponent().getClassName());
        // A fired exact alarm is gone.
        context.getSystemService(AlarmManager.class).cancel(alarm.operation);
        assertNull(alarms.getNextScheduledAlarm());
        // create and then startCommand (flags 0, startId 1) run the service's lifecycle; the
        // notification appears later, so the test waits for it.
        Robolectric.buildService(RecordFactNotificationService.class, started).create().startCommand(0, 1);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).size() == 1);

        // Index 0 is the only notification, since the wait above required exactly one.
        Notification notification = shadowOf(manager).getNotification(0);
        String fact = notification.extras.getString(Notification.EXTRA_TEXT);
        assertEquals("Bird fact of the day", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, notification.actions.length);
        assertEquals("Details", notification.actions[0].title.toString());
        assertEquals("Share with", notification.actions[1].title.toString());
        // Tapping the notification opens RecordDetailActivity.
        Intent detail = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The database file is opened read-only to find which record the shown fact belongs to.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("recordscore").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("select recordid from recordfacts where fact = ?", new String[]{fact})) {
            assertTrue(cursor.moveToFirst());
            // The detail intent's "key" extra has to be that record id as a string.
            assertEquals(String.valueOf(cursor.getInt(0)), detail.getStringExtra("key"));
        } finally {
            db.close();
        }
        // The share action wraps the real share intent inside EXTRA_INTENT, and that inner intent
        // is the one read here.
        Intent share = shadowOf(notification.actions[1].actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Bird fact of the day - " + fact, share.getStringExtra(Intent.EXTRA_TEXT));

        // The fired alarm was cancelled above, so any alarm present now was set by the service
        // after it notified.
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertNotNull(next);
        assertTrue(Math.abs(next.getTriggerAtMs() - System.currentTimeMillis() - fourHours) < 60000);
    }

    @Test
    public void withFactsSwitchedOffBootSetsNoAlarmAndTheServiceShowsNothing() {
        // Facts are switched off before the boot broadcast so that neither the receiver nor the
        // service acts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("recordfactnotification", false).commit();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        idle();
        assertNull(alarms.getNextScheduledAlarm());
        // The service is started directly even though facts are off, to check that it shows
        // nothing.
        RecordFactNotificationService service = Robolectric.buildService(RecordFactNotificationService.class,
                new Intent(context, RecordFactNotificationService.class)).create().startCommand(0, 1).get();
        idle();
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
        assertEquals(0, AdCounter.getInstance().getStoredCount());
        assertNull(alarms.getNextScheduledAlarm());
        // The service stops itself instead of staying alive with nothing to do.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withNoFactToShowTheServiceRearmsTheAlarmAndStops() {
        installDatabase();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("recordscore").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Removing every fact leaves the service nothing to pick.
        db.delete("recordfacts", null, null);
        db.close();
        RecordFactNotificationService service = Robolectric.buildService(RecordFactNotificationService.class,
                new Intent(context, RecordFactNotificationService.class)).create().startCommand(0, 1).get();
        // The service works asynchronously, so the test waits until it has stopped itself before
        // checking.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
        // An alarm is set again even with no fact to show, so the cycle carries on.
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    /** The Tamil widget rows: id, name, scientific name, habitat, sexes, size, regional name, food icons, trend icon. */
    private static final String[][] TAMIL_WIDGET = {
            {"11", "House Sparrow", "Passer domesticus", "Towns, villages and farmland", "Different", "Sparrow", "சிட்டுக்குருவி", "3", "shown"},
            {"14", "Common Myna", "Acridotheres tristis", "Gardens, towns and farmland", "Alike", "Myna", "மைனா", "4", "shown"},
            {"16", "Rock Pigeon", "Columba livia", "Cliffs, towns and grain markets", "Alike", "Pigeon", "புறா", "1", "hidden"},
            {"22", "Rose-ringed Parakeet", "Psittacula krameri", "Gardens, farmland and woodland", "Different", "Smaller than House Crow", "கிளி", "3", "shown"}};

    /**
     * A view with this id that is not a TextView throws ClassCastException, and a missing id
     * throws NullPointerException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Reads the widget as the user sees it, checks it against its record and returns the record id. */
    private String readWidget(View view) {
        // Requiring the contents visible and the loading container gone makes a widget that has
        // not finished updating fail here.
        assertEquals(View.VISIBLE, view.findViewById(R.id.widget_contents).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.loading_container).getVisibility());
        for (String[] row : TAMIL_WIDGET) {
            // The row is found by the displayed name, and every other field is then checked
            // against that row.
            if (row[1].equals(text(view, R.id.tvRecordName))) {
                assertEquals(row[2], text(view, R.id.tvScientificName));
                assertEquals(row[3], text(view, R.id.tvHabitat));
                assertEquals(row[4], text(view, R.id.tvSexes));
                assertEquals("Resident", text(view, R.id.tvMigration));
                assertEquals(row[5], text(view, R.id.tvSize));
                assertEquals("Tamil name", text(view, R.id.lblRegional));
                assertEquals(row[6], text(view, R.id.tvRegional));
                assertEquals("Least Concern", text(view, R.id.tvConservation));
                // The number of child views in llFood must equal the food icon count, e.g. 3 for
                // House Sparrow.
                assertEquals(Integer.parseInt(row[7]), ((ViewGroup) view.findViewById(R.id.llFood)).getChildCount());
                // "shown" expects the trend icon VISIBLE and any other value expects GONE, as with
                // Rock Pigeon.
                assertEquals(row[8].equals("shown") ? View.VISIBLE : View.GONE, view.findViewById(R.id.ivPopulation).getVisibility());
                assertNotNull(((ImageView) view.findViewById(R.id.ivRecordIcon)).getDrawable());
                return row[0];
            }
        }
        // A name outside the four Tamil rows fails, so the widget may only show records for the
        // chosen language.
        throw new AssertionError(text(view, R.id.tvRecordName));
    }

    @Test
    public void widgetShowsRandomRecordsOfTheSettingLanguageWithoutRepeatsThenStartsOver() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("recordwidgetlanguage", "tamil").commit();
        // A stored record count is planted so the test can see the first update clear it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("recordcount", "99").commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // Creating the widget runs its first update, which installs the database as well.
        int widgetId = widgets.createWidget(RandomRecordWidget.class, R.layout.widget_randomrecord_layout);
        // The first update found the bundled version newer: it installed the database, cleared the counts.
        assertEquals(2, AdCounter.getInstance().getStoredCount());
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("recordcount", null));
        List<String> shown = new ArrayList<>();
        // Twelve reads: the first comes from widget creation and the other eleven from update
        // broadcasts.
        for (int i = 0; i < 12; i++) {
            if (i > 0) {
                // The launcher's periodic update.
                context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(new ComponentName(context, RandomRecordWidget.class))
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
                idle();
            }
            View view = widgets.getViewFor(widgetId);
            shown.add(readWidget(view));
            // For the first two records, tapping the table must open their detail screen with the
            // same id.
            if (i < 2) {
                view.findViewById(R.id.llTable).performClick();
                Intent detail = shadowOf((Application) context).getNextStartedActivity();
                assertEquals(RecordDetailActivity.class.getName(), detail.getComponent().getClassName());
                assertEquals(shown.get(i), detail.getStringExtra("key"));
            }
        }
        // Each round of four shows every record once; then the picks start over.
        for (int round = 0; round < 12; round += 4) {
            // Rounds start at 0, 4 and 8; each slice of four must hold four distinct ids, so every
            // round shows all four Tamil records.
            assertEquals(4, new HashSet<>(shown.subList(round, round + 4)).size());
        }
    }

    @Test
    public void aFailedDatabaseLoadStillFinishesTheUpdate() {
        // A folder where the database file goes: the copy can't write it.
        File file = context.getDatabasePath("recordscore");
        file.delete();
        // mkdir returns true only if it made the folder, which confirms the copy target is now a
        // directory.
        assertTrue(file.mkdir());
        installDatabase();
        // installDatabase returning at all shows the update finished; the count stays at 0, unlike
        // the 2 left by a successful copy in the widget and updater tests.
        assertEquals(0, AdCounter.getInstance().getStoredCount());
    }

    @Test
    public void databaseUpdateCopiesOnlyForAHigherBundledVersion() {
        // The callback records messages in the order they arrive, so index 0 is the first
        // callback.
        final List<String> calls = new ArrayList<>();
        DatabaseUpdater.Callback callback = new DatabaseUpdater.Callback() {
            @Override
            public void onUpdateStarted(String message) {
                calls.add(message);
            }

            @Override
            public void onUpdateFinished() {
                calls.add("finished");
            }
        };
        // A planted record count shows whether the copy clears it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("recordcount", "99").commit();
        new DatabaseUpdater(callback).checkForUpdate();
        // The first run copies asynchronously, so the test waits for the finished callback.
        waitFor(() -> calls.contains("finished"));
        assertEquals("Updating the bird database…", calls.get(0));
        assertEquals(21, database.countRecords());
        assertEquals(2, AdCounter.getInstance().getStoredCount());
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("recordcount", null));

        calls.clear();
        // A favorite added after the copy would be lost if the database were copied over again.
        database.addFavorite("11");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("recordcount", "99").commit();
        // The bundled version is no longer higher, so no copy takes place.
        new DatabaseUpdater(callback).checkForUpdate();
        // Only "finished" arrives, and it has already arrived when checkForUpdate returns, because
        // nothing waits for it here.
        assertEquals(1, calls.size());
        assertEquals("finished", calls.get(0));
        assertEquals("99", PreferenceManager.getDefaultSharedPreferences(context).getString("recordcount", null));
        // The record count is left as planted and the favorite survives, showing the database file
        // was not replaced.
        assertTrue(database.getFavoriteIds().contains("11"));
    }
}
