/*
 * Exercises the main browsing screens through NavigationActivity over the bundled database, which
 * a @Before installs for each test. Static helpers start the app from its launcher intent, switch
 * screens by number, collect laid-out RecyclerView rows, read texts, run the toolbar search and
 * read started intents. The tests then click, swipe and go back through these helpers. The
 * tall-screen qualifier matters: rows reads a view holder for every adapter position, which exists
 * only for rows that were laid out.
 */
package com.dorlenix.birdsinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.androizen.materialdesign.widget.IconRoundedLetterView;
import com.dorlenix.birdsinfo.fragments.CategoryListFragment;
import com.dorlenix.birdsinfo.fragments.CheckListFragment;
import com.dorlenix.birdsinfo.fragments.FavoritesFragment;
import com.dorlenix.birdsinfo.fragments.HomeFragment;
import com.dorlenix.birdsinfo.fragments.NotificationListFragment;
import com.dorlenix.birdsinfo.fragments.SearchMenuFragment;
import com.dorlenix.birdsinfo.fragments.StateListFragment;
import com.dorlenix.birdsinfo.fragments.ToggleListFragment;
import com.dorlenix.birdsinfo.model.Checklist;
import com.dorlenix.birdsinfo.model.SightingRecord;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Home, all records, categories, records by status and favourites, reached from NavigationActivity
 * (the drawer, states, regional names, contributors and the menus are in ExploreTest).
 * A tall screen lays out every row of the sample data.
 */
@Config(qualifiers = "h2400dp")
public class BrowseTest extends AppTestCase {
    /**
     * Kept so a test can drive the lifecycle, as the return-from-record test does.
     */
    private ActivityController<NavigationActivity> controller;
    private NavigationActivity navigation;

    @Before
    public void install() {
        installDatabase();
    }

    /** Starts the app from its launcher intent and waits for the home screen. */
    static ActivityController<NavigationActivity> startNavigation(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<NavigationActivity> controller = Robolectric.buildActivity(NavigationActivity.class, launch).setup();
        // The home fragment may be added after setup returns, so wait until it is the current
        // screen.
        waitFor(() -> screen(controller.get()) instanceof HomeFragment);
        return controller;
    }

    static Fragment screen(NavigationActivity navigation) {
        // Whatever fragment the content container holds now; null before the first one is added.
        return navigation.getSupportFragmentManager().findFragmentById(R.id.content_navigation);
    }

    /** Shows screen number n and returns its view. */
    static View show(NavigationActivity navigation, int n) {
        // Screen numbers used below: 1 categories, 2 favourites, 6 all records, 22 records by
        // status.
        navigation.showScreen(n, null);
        idle();
        return screen(navigation).getView();
    }

    /** Every row of the RecyclerView listId, laid out. */
    static List<View> rows(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        // idle first so pending adapter updates, such as search results, are laid out before
        // holders are read.
        idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition is null for a row not laid out, which the tall
            // screen avoids.
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    static View rowWith(List<View> rows, int id, String text) {
        for (View row : rows) {
            if (text(row, id).equals(text)) {
                return row;
            }
        }
        // The missing text is the failure message.
        throw new AssertionError(text);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> texts(List<View> rows, int id) {
        List<String> result = new ArrayList<>();
        for (View row : rows) {
            result.add(text(row, id));
        }
        return result;
    }

    /** Opens the toolbar's search, types the query and submits it from the keyboard. */
    static void search(Activity activity, String query) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // The action opens the search box, whose field is then found in the activity.
        EditText field = activity.findViewById(R.id.searchTextView);
        field.setText(query);
        // IME_ACTION_SEARCH submits as the keyboard's search key would; idle then lets the
        // filtered list settle.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    static Intent nextStarted(Activity activity) {
        // Each call consumes the oldest recorded start, so repeated calls return successive
        // intents.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void start() {
        controller = startNavigation(context);
        navigation = controller.get();
    }

    private void back() {
        // Closes an open search before leaving the screen, which the favourites and empty-search
        // tests rely on.
        navigation.onBackPressed();
        idle();
    }

    private String snackbar() {
        // idle first so a snackbar just requested is shown; reads the text of the one on screen.
        idle();
        return ((TextView) navigation.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private void setSearch(String field, String condition) {
        // commit writes synchronously, so the next search already reads the new field and
        // condition.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("searchfield", field)
                .putString("searchcondition", condition).commit();
    }

    @Test
    public void homeShowsTheCountsAndItsShortcutsAndMenuOpenTheirScreens() {
        // Favourites 11 and 14, and a checklist seeing 14 and 16, so the home counts read 2
        // favourites, 21 records and 2 species seen.
        database.addFavorite("11");
        database.addFavorite("14");
        database.insertChecklist(new Checklist(-1, "-1", "L1001", "2024-05-01", ""), Arrays.asList(
                new SightingRecord(0, "14", "", "", 2, "", false), new SightingRecord(0, "16", "", "", 1, "", false)));
        start();
        View home = screen(navigation).getView();
        assertEquals("Sign in", text(home, R.id.sign_out_button));
        assertEquals(View.GONE, home.findViewById(R.id.tvContributor).getVisibility());
        assertEquals(Arrays.asList("2", "21", "2"), Arrays.asList(text(home, R.id.count1), text(home, R.id.count2), text(home, R.id.count3)));
        assertEquals("Species Seen", ((TextView) ((ViewGroup) home.findViewById(R.id.stats3)).getChildAt(1)).getText().toString());

        // Parallel to screens by index; both r1c2 and r2c2 open SearchMenuFragment.
        int[] shortcuts = {R.id.stats1, R.id.stats2, R.id.stats3, R.id.r1c1, R.id.r1c2, R.id.r2c1, R.id.r2c2};
        List<Class<?>> screens = Arrays.asList(FavoritesFragment.class, ToggleListFragment.class, CheckListFragment.class,
                CategoryListFragment.class, SearchMenuFragment.class, StateListFragment.class, SearchMenuFragment.class);
        List<Class<?>> opened = new ArrayList<>();
        for (int shortcut : shortcuts) {
            screen(navigation).getView().findViewById(shortcut).performClick();
            idle();
            opened.add(screen(navigation).getClass());
            // Back after each shortcut, so every click starts from home.
            back();
        }
        assertEquals(screens, opened);
        assertTrue(screen(navigation) instanceof HomeFragment);

        Toolbar toolbar = navigation.findViewById(R.id.toolbar);
        View notifications = toolbar.getMenu().findItem(R.id.action_notifications).getActionView();
        // The toolbar badge shows getNewHotlistCount as text.
        assertEquals(String.valueOf(database.getNewHotlistCount()), text(notifications, R.id.hotlist_hot));
        notifications.performClick();
        idle();
        assertTrue(screen(navigation) instanceof NotificationListFragment);
        back();
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        // Settings is started for result with code 110, sign-in with 107.
        IntentForResult settings = shadowOf(navigation).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(110, settings.requestCode);
        screen(navigation).getView().findViewById(R.id.sign_out_button).performClick();
        IntentForResult login = shadowOf(navigation).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(107, login.requestCode);
    }

    @Test
    public void allRecordsSwitchViewSearchByTheSettingsToggleHeartsAndOpenARecord() {
        start();
        View root = show(navigation, 6);
        View grid = root.findViewById(R.id.item_grid);
        View list = root.findViewById(R.id.item_list);
        // All records opens as the grid with the list hidden; the toolbar toggle swaps them.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(grid.getVisibility(), list.getVisibility()));
        List<View> cells = rows(root, R.id.item_grid);
        assertEquals(21, cells.size());
        // text2 holds the second line, here a scientific name.
        assertEquals("P. domesticus", text(rowWith(cells, R.id.text1, "House Sparrow"), R.id.text2));
        assertEquals("Aerodramus", text(rowWith(cells, R.id.text1, "Swiftlet"), R.id.text2));
        ((Toolbar) navigation.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_list_toggle, 0);
        idle();
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(grid.getVisibility(), list.getVisibility()));

        // Tapping the heart on House Sparrow, record 11, stores it as a favourite and shows a
        // snackbar; a second tap removes it.
        rowWith(rows(root, R.id.item_list), R.id.text1, "House Sparrow").findViewById(R.id.icon).performClick();
        assertEquals(Arrays.asList("11"), database.getFavoriteIds());
        assertEquals("House Sparrow added to favorites", snackbar());
        // Rows are read again because the adapter rebinds after the change.
        View sparrow = rowWith(rows(root, R.id.item_list), R.id.text1, "House Sparrow");
        assertEquals("♥", text(sparrow, R.id.icon));
        sparrow.findViewById(R.id.icon).performClick();
        assertTrue(database.getFavoriteIds().isEmpty());
        assertEquals("House Sparrow removed from favorites", snackbar());
        assertEquals("♡", text(rowWith(rows(root, R.id.item_list), R.id.text1, "House Sparrow"), R.id.icon));

        // With the default settings, sparrow matches three names, listed alphabetically.
        search(navigation, "sparrow");
        assertEquals(Arrays.asList("Eurasian Tree Sparrow", "House Sparrow", "Indian House Sparrow"),
                texts(rows(root, R.id.item_list), R.id.text1));
        // Scientific names ending in domesticus leave only House Sparrow.
        setSearch("scientific", "ends_with");
        search(navigation, "domesticus");
        List<View> found = rows(root, R.id.item_list);
        assertEquals(Arrays.asList("House Sparrow"), texts(found, R.id.text1));
        found.get(0).performClick();
        Intent detail = nextStarted(navigation);
        assertEquals(RecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The record screen receives the record id as the key extra.
        assertEquals("11", detail.getStringExtra("key"));
    }

    @Test
    public void aSearchThatFindsNothingShowsTheEmptyViewUntilItIsClosed() {
        start();
        View root = show(navigation, 6);
        View empty = root.findViewById(android.R.id.empty);
        search(navigation, "penguin");
        // A search with no match shows the empty view in place of the grid; back closes the search
        // and restores both.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(empty.getVisibility(),
                root.findViewById(R.id.item_grid).getVisibility()));
        back();
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(empty.getVisibility(),
                root.findViewById(R.id.item_grid).getVisibility()));
    }

    @Test
    public void aHeartTappedOnASearchResultKeepsTheSearch() {
        start();
        View root = show(navigation, 6);
        search(navigation, "dove");
        // Spotted Dove is record 17; after the tap the grid still shows the two dove results, not
        // all records.
        rowWith(rows(root, R.id.item_grid), R.id.text1, "Spotted Dove").findViewById(R.id.icon).performClick();
        assertEquals(Arrays.asList("17"), database.getFavoriteIds());
        assertEquals(Arrays.asList("Rock Pigeon", "Spotted Dove"), texts(rows(root, R.id.item_grid), R.id.text1));
    }

    @Test
    public void heartsShowAFavouriteMadeOnTheRecordScreenOnReturn() {
        start();
        View root = show(navigation, 6);
        rowWith(rows(root, R.id.item_grid), R.id.text1, "Rock Pigeon").performClick();
        // Stopped while the record screen is open; the favourite for Rock Pigeon, record 16, is
        // then added as that screen would add it.
        controller.pause().stop();
        database.addFavorite("16");
        // Restarting must refresh the hearts from the database.
        controller.restart().start().resume();
        assertEquals("♥", text(rowWith(rows(root, R.id.item_grid), R.id.text1, "Rock Pigeon"), R.id.icon));
    }

    @Test
    public void categoriesShowTheirCountsAndOpenTheirRecordsToSearch() {
        start();
        List<View> categories = rows(show(navigation, 1), R.id.item_list);
        // Eight rows with All Birds first counting all 21; each row shows its count as N birds.
        assertEquals(8, categories.size());
        assertEquals(Arrays.asList("All Birds", "21 birds"), Arrays.asList(text(categories.get(0), R.id.text1),
                text(categories.get(0), R.id.thumbText)));
        View songbirds = rowWith(categories, R.id.text1, "Songbirds");
        assertEquals("7 birds", text(songbirds, R.id.thumbText));
        // Songbirds' icon uses the material_icon_category_3 string.
        assertEquals(navigation.getString(R.string.material_icon_category_3),
                ((IconRoundedLetterView) songbirds.findViewById(R.id.thumb)).getTitleText());

        songbirds.performClick();
        IntentForResult opened = shadowOf(navigation).getNextStartedActivityForResult();
        assertEquals(RecordCategoryDetailActivity.class.getName(), opened.intent.getComponent().getClassName());
        // Categories open for result with code 101; the recorded intent is then built into a real
        // activity, since the shadow only records the start.
        assertEquals(101, opened.requestCode);
        Activity category = Robolectric.buildActivity(RecordCategoryDetailActivity.class, opened.intent).setup().get();
        idle();
        View records = category.findViewById(R.id.category_content);
        assertEquals("Songbirds", ((Toolbar) category.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(7, rows(records, R.id.item_grid).size());
        // Search inside a category stays within its records: all three sparrows are among the
        // seven Songbirds.
        search(category, "sparrow");
        assertEquals(Arrays.asList("Eurasian Tree Sparrow", "House Sparrow", "Indian House Sparrow"),
                texts(rows(records, R.id.item_grid), R.id.text1));
    }

    @Test
    public void recordsByStatusShowThatStatusSearchAndOpenARecord() {
        start();
        View root = show(navigation, 22);
        List<View> rows = rows(root, R.id.item_list);
        // Screen 22 lists two records, and their iucn view is hidden there.
        assertEquals(Arrays.asList("Great Indian Bustard", "Indian Vulture"), texts(rows, R.id.text1));
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.iucn).getVisibility());
        search(navigation, "vulture");
        rows = rows(root, R.id.item_list);
        assertEquals(Arrays.asList("Indian Vulture"), texts(rows, R.id.text1));
        rows.get(0).performClick();
        // Indian Vulture opens with key 19.
        assertEquals("19", nextStarted(navigation).getStringExtra("key"));
    }

    @Test
    public void favouritesAreListedSearchedSwipedAwayAndOpenedForTheirResult() {
        database.addFavorite("14");
        database.addFavorite("16");
        database.addFavorite("19");
        start();
        View root = show(navigation, 2);
        // Favourites 14, 16 and 19 are listed by name.
        assertEquals(Arrays.asList("Common Myna", "Indian Vulture", "Rock Pigeon"), texts(rows(root, R.id.item_list), R.id.text1));
        search(navigation, "pigeon");
        assertEquals(Arrays.asList("Rock Pigeon"), texts(rows(root, R.id.item_list), R.id.text1));
        // back closes the search so the swipe acts on the full list.
        back();
        swipe(root.findViewById(R.id.item_list), rowWith(rows(root, R.id.item_list), R.id.text1, "Common Myna"));
        assertEquals(Arrays.asList("Indian Vulture", "Rock Pigeon"), texts(rows(root, R.id.item_list), R.id.text1));
        // Swiping Common Myna away deletes favourite 14, leaving 16 and 19.
        assertEquals(Arrays.asList("16", "19"), database.getFavoriteIds());
        rows(root, R.id.item_list).get(0).performClick();
        IntentForResult opened = shadowOf(navigation).getNextStartedActivityForResult();
        assertEquals("19", opened.intent.getStringExtra("key"));
        // The first remaining row, Indian Vulture, opens for result with code 100 and key 19.
        assertEquals(100, opened.requestCode);
    }

    @Test
    public void searchingFavouritesWithNoneFindsNothing() {
        start();
        View root = show(navigation, 2);
        search(navigation, "sparrow");
        // With no favourites the search yields an empty list, not a failure.
        assertTrue(rows(root, R.id.item_list).isEmpty());
    }

    /** Drags the row across the list, as a finger would, and lets the swipe settle. */
    private static void swipe(RecyclerView list, View row) {
        // The drag starts 10 px inside the row's left edge at its vertical middle.
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 20 ms apart, each a tenth of the list's width further, e.g. 108 px steps
            // on a 1080 px list.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE,
                    x + step * list.getWidth() / 10f, y, 0));
        }
        // Lifting a full width right of the start, at 220 ms, completes the swipe.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x + list.getWidth(), y, 0));
        // idleFor advances the looper clock by a second, letting the dismiss animation run and the
        // row be removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
