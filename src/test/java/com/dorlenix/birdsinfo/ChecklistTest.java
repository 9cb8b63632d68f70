/*
 * Robolectric tests of the checklist and location screens and of CheckListDetailActivity and
 * LocationDetailActivity, run on the installed database plus two checklists added before each
 * test: one at hotspot L1006 with two sightings and one at L1001 with none. Tests start
 * NavigationActivity on a drawer screen and act on rows through the helpers. Activities started
 * for a result are built from the captured intent with start, and their result is handed back with
 * returnResult, because Robolectric does not pass results between the activities it builds.
 * Assertions read row texts, the text caught at the share chooser and the rows the screens write
 * to the database.
 */
package com.dorlenix.birdsinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlenix.birdsinfo.fragments.CheckListFragment;
import com.dorlenix.birdsinfo.fragments.LocationListFragment;
import com.dorlenix.birdsinfo.model.Checklist;
import com.dorlenix.birdsinfo.model.SightingRecord;
import com.google.android.gms.maps.SupportMapFragment;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The checklists (drawer screen 17) and locations (drawer screen 4) screens and their detail
 * activities.
 */
public class ChecklistTest extends AppTestCase {
    /**
     * The text a location share is expected to send: the app name, the hotspot name, its region
     * and its coordinates to six decimals.
     */
    private static final String OKHLA_LOCATION_SHARE =
            "Birds Info\nOkhla Bird Sanctuary\nSouth East Delhi, DL\nLocation: 28.559999,77.300003";
    /**
     * The expected checklist share: the date formatted from 2024-05-01, one numbered line per
     * sighting, the note added only when it isn't empty (Rock Pigeon has none), then the species
     * total.
     */
    private static final String OKHLA_SHARE = "Birds Info\nOkhla Bird Sanctuary, May 1, 2024\n"
            + "1. Common Myna (Acridotheres tristis) - 3 - pair\n2. Rock Pigeon (Columba livia) - 10\nTotal species: 2";
    private NavigationActivity navigation;
    /**
     * The row id that insertChecklist returns for the Okhla checklist; it is the "key" extra the
     * list sends and the id recorded on deletion.
     */
    private long okhlaId;

    @Before
    public void install() {
        installDatabase();
        // The second argument is the id that getChecklistId later returns and that
        // storeChecklistServerId replaces. The sightings are for records 14 and 16, with counts 3
        // and 10.
        okhlaId = database.insertChecklist(new Checklist(-1, "-1", "L1006", "2024-05-01", "winter visitors"),
                Arrays.asList(new SightingRecord(0, "14", "", "", 3, "pair", false),
                        new SightingRecord(0, "16", "", "", 10, "", false)));
        // With no sightings, this checklist's row shows 0 species.
        database.insertChecklist(new Checklist(-1, "-1", "L1001", "2024-06-01", "monsoon"),
                new ArrayList<SightingRecord>());
    }

    /** Starts the app and shows drawer screen n; returns its list, laid out. */
    private RecyclerView showScreen(int screen) {
        navigation = Robolectric.buildActivity(NavigationActivity.class,
                new Intent(context, NavigationActivity.class)).setup().get();
        // Waits for the activity's first fragment before showScreen replaces it.
        waitFor(() -> screenFragment() != null);
        navigation.showScreen(screen, null);
        idle();
        // The list is returned as it is; row() idles before it looks up a holder.
        return screenFragment().getView().findViewById(R.id.item_list);
    }

    private Fragment screenFragment() {
        return navigation.getSupportFragmentManager().findFragmentById(R.id.content_navigation);
    }

    private static View row(RecyclerView list, int position) {
        idle();
        // findViewHolderForAdapterPosition gives null for a position that isn't laid out yet, so
        // the idle must come first or .itemView throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** "text1 | text2" of each two-line row. */
    private static List<String> rows(ViewGroup rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Reads the android.R.id text views that the detail activities' rows use, not the
            // app's own R.id.text1.
            texts.add(text(rows.getChildAt(i), android.R.id.text1) + " | " + text(rows.getChildAt(i), android.R.id.text2));
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of all text views under view. */
    private static String shownText(View view) {
        if (view instanceof TextView) {
            // A TextView adds its text and a newline, and nothing under it is visited.
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(shownText(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Taps the row's share button and returns the text sent through the chooser. */
    private String share(View row) {
        row.findViewById(R.id.share).performClick();
        // The share goes through a chooser, so the real share intent is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(navigation).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private void search(String query) {
        MaterialSearchView searchView = navigation.findViewById(R.id.search_view);
        searchView.showSearch();
        // Passing true submits the query, as the keyboard's search key would.
        searchView.setQuery(query, true);
        idle();
    }

    /**
     * Types into a search field and taps the first suggestion. Robolectric reports the window as
     * not visible, so the field doesn't open its drop-down by itself once the results are in.
     */
    private static void choose(AutoCompleteTextView field, String typed) {
        field.requestFocus();
        field.setText(typed);
        // Suggestions arrive asynchronously, so the test waits until the adapter holds at least
        // one.
        waitFor(() -> field.getAdapter().getCount() > 0);
        field.showDropDown();
        idle();
        // Clicks the first suggestion, as a tap would.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
    }

    /** Drags the row sideways past half the list's width, as a finger would. */
    private static void swipe(RecyclerView list, View row) {
        // Starts 10 px inside the row's left edge at its vertical centre.
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves, 20 ms apart, each a tenth of the list's width further, so the finger ends
            // a full width across, well past half.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE,
                    x + step * list.getWidth() / 10f, y, 0));
        }
        // The finger lifts 220 ms after the touch-down, at the last move's position.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x + list.getWidth(), y, 0));
        for (int i = 0; i < 10; i++) {
            // Advances the clock 10 × 100 ms = 1 s in steps, so the swipe-away animation and the
            // removal that follows can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // Also reports window focus to the activity, which setup() doesn't do.
        return Robolectric.buildActivity(activity, intent).setup().windowFocusChanged(true).get();
    }

    /** Sends the finished activity's result back to the activity that started it. */
    private static void returnResult(Activity from, Activity to, IntentForResult started) {
        assertTrue(from.isFinishing());
        // Calls onActivityResult of the starting activity with the original request and the
        // finished activity's result code and data, then idles so the reload is applied.
        shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    @Test
    public void checklistsScreenListsSearchesSharesAndSwipesAwayChecklists() {
        RecyclerView list = showScreen(17);
        assertTrue(screenFragment() instanceof CheckListFragment);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Mahim Nature Park", text(row(list, 0), R.id.text1));
        // No sightings gives "(0 species)".
        assertEquals("Jun 1, 2024 (0 species)", text(row(list, 0), R.id.text2));
        assertEquals("Okhla Bird Sanctuary", text(row(list, 1), R.id.text1));
        assertEquals("May 1, 2024 (2 species)", text(row(list, 1), R.id.text2));
        assertEquals(OKHLA_SHARE, share(row(list, 1)));

        search("okhla");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Okhla Bird Sanctuary", text(row(list, 0), R.id.text1));
        // Swiping away the only match deletes it, leaving the filtered list empty.
        swipe(list, row(list, 0));
        assertEquals(0, list.getAdapter().getItemCount());
        // The empty view is shown once no row is left.
        assertEquals(View.VISIBLE, screenFragment().getView().findViewById(android.R.id.empty).getVisibility());
        assertEquals(1, database.getChecklists().size());
        assertEquals("Mahim Nature Park", database.getChecklists().get(0).getLocation().getName());
        // kept, flagged, for the server delete at the next sync
        assertEquals(Arrays.asList(String.valueOf(okhlaId)), database.getDeletedChecklistIds());
        // The flagged entry also keeps the checklist's "-1" id from setup.
        assertEquals(Arrays.asList("-1"), database.getDeletedChecklistServerIds());
    }

    @Test
    public void aRecycledRowSharesTheChecklistItNowShows() {
        RecyclerView list = showScreen(17);
        // Position 0 shows Mahim before the search.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        assertTrue(share(holder.itemView).contains("Mahim Nature Park"));
        search("okhla");
        // the same row holder now shows Okhla
        assertSame(holder, list.findViewHolderForAdapterPosition(0));
        // The share must use the checklist the holder shows now, not the one it was first bound
        // to.
        assertEquals(OKHLA_SHARE, share(row(list, 0)));
    }

    @Test
    public void floatingButtonStartsANewChecklistThatTheListShowsOnceSaved() {
        RecyclerView list = showScreen(17);
        screenFragment().getView().findViewById(R.id.float_button).performClick();
        IntentForResult started = shadowOf(navigation).getNextStartedActivityForResult();
        // No "key" extra means a new checklist.
        assertNull(started.intent.getStringExtra("key"));
        CheckListDetailActivity detail = start(CheckListDetailActivity.class, started.intent);

        AutoCompleteTextView hotspot = detail.findViewById(R.id.checklist_hotspot);
        // The chosen park is saved with hotspot code L1007, which the query below relies on.
        choose(hotspot, "yamuna");
        assertEquals("Yamuna Biodiversity Park", hotspot.getText().toString());
        detail.findViewById(R.id.checklist_date).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 1 is February; the 29th is valid because 2024 is a leap
        // year.
        dialog.updateDate(2024, 1, 29);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Feb 29, 2024", text(detail, R.id.checklist_date));
        ((EditText) detail.findViewById(R.id.checklist_comments)).setText("dawn");
        // Choosing "myna" gives Common Myna, saved as record id 14.
        choose((AutoCompleteTextView) detail.findViewById(R.id.checklist_species), "myna");
        ((EditText) detail.findViewById(R.id.checklist_count)).setText("4");
        ((EditText) detail.findViewById(R.id.checklist_note)).setText("pair");
        detail.findViewById(R.id.checklist_add).performClick();
        ListView sightings = detail.findViewById(R.id.checklist_sightings);
        // Add appends one line, "name (scientific name) - count - note".
        assertEquals(1, sightings.getAdapter().getCount());
        assertEquals("Common Myna (Acridotheres tristis) - 4 - pair", sightings.getAdapter().getItem(0).toString());
        detail.findViewById(R.id.checklist_save).performClick();
        // Saving finishes the detail; returning its result makes the list reload.
        returnResult(detail, navigation, started);

        // The list now holds three checklists, with the new one in row 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Yamuna Biodiversity Park", text(row(list, 2), R.id.text1));
        assertEquals("Feb 29, 2024 (1 species)", text(row(list, 2), R.id.text2));
        Checklist saved = database.getChecklistsWhere("hotspotcode = 'L1007'").get(0);
        // A checklist created on the device is saved with "-1" as its checklist id.
        assertEquals("-1", saved.getChecklistId());
        assertEquals("2024-02-29", saved.getDate());
        assertEquals("dawn", saved.getComments());
        SightingRecord sighting = database.getSightings(String.valueOf(saved.getId())).get(0);
        assertEquals(Arrays.asList("14", "4", "pair"), Arrays.asList(sighting.getRecordId(),
                String.valueOf(sighting.getCount()), sighting.getNote()));
    }

    @Test
    public void aRowOpensItsSavedChecklistAndSavingAnEditUpdatesTheList() {
        // Gives the Okhla checklist an id of "501", so the test can check that an edit keeps it.
        database.storeChecklistServerId(okhlaId, "501");
        RecyclerView list = showScreen(17);
        row(list, 1).performClick();
        IntentForResult started = shadowOf(navigation).getNextStartedActivityForResult();
        // The row passes its local row id as a string.
        assertEquals(String.valueOf(okhlaId), started.intent.getStringExtra("key"));
        CheckListDetailActivity detail = start(CheckListDetailActivity.class, started.intent);

        assertEquals("Okhla Bird Sanctuary", text(detail, R.id.checklist_hotspot));
        assertEquals("May 1, 2024", text(detail, R.id.checklist_date));
        assertEquals("winter visitors", text(detail, R.id.checklist_comments));
        ListView sightings = detail.findViewById(R.id.checklist_sightings);
        assertEquals(2, sightings.getAdapter().getCount());
        // a tap on a species removes it
        shadowOf(sightings).performItemClick(0);
        // Removing the first sighting leaves only Rock Pigeon.
        assertEquals("Rock Pigeon (Columba livia) - 10", sightings.getAdapter().getItem(0).toString());
        ((EditText) detail.findViewById(R.id.checklist_comments)).setText("wintering ducks");
        detail.findViewById(R.id.checklist_save).performClick();
        returnResult(detail, navigation, started);

        assertEquals(2, list.getAdapter().getItemCount());
        // The row now counts one species.
        assertEquals("May 1, 2024 (1 species)", text(row(list, 1), R.id.text2));
        Checklist saved = database.getChecklistById(String.valueOf(okhlaId));
        // The id set before the edit survives the save.
        assertEquals("501", saved.getChecklistId());
        assertEquals("wintering ducks", saved.getComments());
    }

    @Test
    public void aChecklistIsNotSavedWithoutAHotspotNorASpeciesAddedWithoutAChoice() {
        CheckListDetailActivity detail = start(CheckListDetailActivity.class, new Intent(context, CheckListDetailActivity.class));
        ((EditText) detail.findViewById(R.id.checklist_species)).setText("myna");
        detail.findViewById(R.id.checklist_add).performClick();
        // With no chosen species, Add adds nothing.
        assertEquals(0, ((ListView) detail.findViewById(R.id.checklist_sightings)).getAdapter().getCount());
        detail.findViewById(R.id.checklist_save).performClick();
        assertEquals("Choose a hotspot first", ShadowToast.getTextOfLatestToast());
        // Save shows a toast and keeps the activity open; the database still holds only the two
        // checklists from setup.
        assertFalse(detail.isFinishing());
        assertEquals(2, database.getChecklists().size());
    }

    @Test
    public void locationsScreenListsChecklistHotspotsSharesOpensThemAndTogglesTheMap() {
        // A second checklist at L1006, so that Okhla has two checklists and one row.
        database.insertChecklist(new Checklist(-1, "-1", "L1006", "2024-05-08", ""), new ArrayList<SightingRecord>());
        RecyclerView list = showScreen(4);
        assertTrue(screenFragment() instanceof LocationListFragment);
        // One row per hotspot with checklists: three checklists give two rows.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Mahim Nature Park", text(row(list, 0), R.id.text1));
        assertEquals("Okhla Bird Sanctuary", text(row(list, 1), R.id.text1));
        assertEquals("South East Delhi, DL", text(row(list, 1), R.id.text2));
        // the checklist count each hotspot's map marker shows
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(database.getAllHotspots().get(0).getChecklistCount(),
                database.getAllHotspots().get(1).getChecklistCount()));
        assertEquals(OKHLA_LOCATION_SHARE, share(row(list, 1)));

        row(list, 1).performClick();
        IntentForResult started = shadowOf(navigation).getNextStartedActivityForResult();
        // The detail is started for a result with this request code and the hotspot code as its
        // key.
        assertEquals(109, started.requestCode);
        assertEquals(LocationDetailActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("L1006", started.intent.getStringExtra("key"));

        Toolbar toolbar = navigation.findViewById(R.id.toolbar);
        View mapFrame = screenFragment().getView().findViewById(R.id.map_frame);
        // performIdentifierAction returns true when the menu item is handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_map_toggle, 0));
        idle();
        assertEquals(View.VISIBLE, mapFrame.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        // While the map shows, the menu item offers a way back to the list.
        assertEquals("Show as list", toolbar.getMenu().findItem(R.id.action_map_toggle).getTitle().toString());
        Fragment map = screenFragment().getChildFragmentManager().findFragmentById(R.id.map_frame);
        assertTrue(map instanceof SupportMapFragment);
        // Google Play services is absent here: the map fragment shows its own notice, no markers
        assertTrue(shownText(map.getView()).contains("Google Play services"));
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_map_toggle, 0));
        idle();
        assertEquals(View.GONE, mapFrame.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // Hiding the map removes its fragment instead of only hiding it.
        assertNull(screenFragment().getChildFragmentManager().findFragmentById(R.id.map_frame));
    }

    @Test
    public void locationDetailShowsTheHotspotItsChecklistsAndTheHotspotsInTheSettingsRange() {
        // Written before the activity starts, so a range of 20 is read; the farthest nearby
        // hotspot listed is 15.3 km away.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("nearbyhotspotsrange", 20).commit();
        LocationDetailActivity detail = start(LocationDetailActivity.class,
                new Intent(context, LocationDetailActivity.class).putExtra("key", "L1001"));
        assertEquals("Mahim Nature Park", text(detail, R.id.location_name));
        assertEquals("Mumbai, Maharashtra", text(detail, R.id.location_region));
        assertEquals("19.080000,72.879997", text(detail, R.id.location_coordinates));
        // L1001 has only the "monsoon" checklist, with no sightings.
        assertEquals(Arrays.asList("Jun 1, 2024 (0 species) | monsoon"),
                rows((ViewGroup) detail.findViewById(R.id.location_checklists)));
        // Nearby hotspots are listed by distance, nearest first.
        assertEquals(Arrays.asList("Sewri Mudflats | 1.5 km", "Mithi River Mangroves | 4.0 km",
                "Sanjay Gandhi National Park | 15.3 km"), rows((ViewGroup) detail.findViewById(R.id.location_nearby)));

        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // Leaving with back after no change gives no RESULT_OK.
        assertNotEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void aLocationLeftWithoutChecklistsIsDroppedFromTheListOnBack() {
        RecyclerView list = showScreen(4);
        // Row 0 shares Mahim first, so the last check shows that the reused row updates.
        assertTrue(share(row(list, 0)).contains("Mahim Nature Park"));
        row(list, 0).performClick();
        IntentForResult started = shadowOf(navigation).getNextStartedActivityForResult();
        LocationDetailActivity location = start(LocationDetailActivity.class, started.intent);

        // its one checklist moves to another hotspot
        ((ViewGroup) location.findViewById(R.id.location_checklists)).getChildAt(0).performClick();
        // The location activity opens the checklist for a result.
        IntentForResult edit = shadowOf(location).getNextStartedActivityForResult();
        CheckListDetailActivity detail = start(CheckListDetailActivity.class, edit.intent);
        // Moving the checklist to Sewri leaves Mahim with no checklists.
        choose((AutoCompleteTextView) detail.findViewById(R.id.checklist_hotspot), "sewri");
        detail.findViewById(R.id.checklist_save).performClick();
        returnResult(detail, location, edit);
        // After the result comes back, the location reloads and lists no checklists.
        assertEquals(0, ((ViewGroup) location.findViewById(R.id.location_checklists)).getChildCount());

        location.onBackPressed();
        // Returning to the list reloads it, and Mahim is dropped because it has no checklists
        // left.
        returnResult(location, navigation, started);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Okhla Bird Sanctuary", text(row(list, 0), R.id.text1));
        // the row that shared Mahim now shares Okhla
        assertEquals(OKHLA_LOCATION_SHARE, share(row(list, 0)));
    }
}
