/*
 * Robolectric tests that drive the navigation drawer and several of its list screens, plus
 * LanguageDetailActivity and ContributorDetailActivity, by clicking row views and reading back
 * texts and started intents. Each test gets a fresh database from installDatabase, then either
 * starts NavigationActivity through BrowseTest's helpers and picks a screen with show, or builds a
 * detail activity directly from an intent. The tall-screen qualifier on the class gives the lists
 * enough height that the rows the tests look for are laid out as child views. Started activities
 * are read from the shadow activity, so each click is checked by the intent it produced.
 */
package com.dorlenix.birdsinfo;

import static com.dorlenix.birdsinfo.BrowseTest.nextStarted;
import static com.dorlenix.birdsinfo.BrowseTest.rowWith;
import static com.dorlenix.birdsinfo.BrowseTest.rows;
import static com.dorlenix.birdsinfo.BrowseTest.screen;
import static com.dorlenix.birdsinfo.BrowseTest.search;
import static com.dorlenix.birdsinfo.BrowseTest.show;
import static com.dorlenix.birdsinfo.BrowseTest.startNavigation;
import static com.dorlenix.birdsinfo.BrowseTest.text;
import static com.dorlenix.birdsinfo.BrowseTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.dorlenix.birdsinfo.filter.Language;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The drawer, state birds, regional names, contributors, the contribute menu and other apps
 * (with BrowseTest).
 */
@Config(qualifiers = "h2400dp")
public class ExploreTest extends AppTestCase {
    /**
     * Assigned by the tests that start the navigation activity; tapDrawer reads it, so it must be
     * set before any drawer tap.
     */
    private NavigationActivity navigation;

    @Before
    public void install() {
        // Runs before every test, so the counts, names and keys asserted below come from the same
        // starting data each time.
        installDatabase();
    }

    @Test
    public void drawerShowsCountsAndEveryEntryOpensItsScreenOrActivity() {
        // One favorite gives the Favorites entry a known nonzero count to check.
        database.addFavorite("11");
        navigation = startNavigation(context).get();
        ((DrawerLayout) navigation.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle();
        ExpandableListView drawer = navigation.findViewById(R.id.nav_drawer);
        assertEquals("1", drawerCount(drawer, "Favorites"));
        assertEquals("21", drawerCount(drawer, "All Birds"));
        assertEquals("7", drawerCount(drawer, "Categories"));
        // The expected Notifications count comes from the database itself rather than a fixed
        // number.
        assertEquals(String.valueOf(database.getNewHotlistCount()), drawerCount(drawer, "Notifications"));
        // Home shows no count, so drawerCount gives null for it because its count view is not
        // visible.
        assertNull(drawerCount(drawer, "Home"));

        List<String> opened = new ArrayList<>();
        // Groups are walked in adapter order: a childless group is tapped and its result recorded,
        // a group with children is expanded if needed and then each child is tapped, so the
        // expected list below follows exactly this order.
        for (int g = 0; g < drawer.getExpandableListAdapter().getGroupCount(); g++) {
            int children = drawer.getExpandableListAdapter().getChildrenCount(g);
            if (children == 0) {
                opened.add(tapDrawer(drawer, ExpandableListView.getPackedPositionForGroup(g)));
            } else if (!drawer.isGroupExpanded(g)) {
                // This tap only expands the group; its result is not added, and an already
                // expanded group is not tapped, which would collapse it.
                tapDrawer(drawer, ExpandableListView.getPackedPositionForGroup(g));
            }
            for (int c = 0; c < children; c++) {
                opened.add(tapDrawer(drawer, ExpandableListView.getPackedPositionForChild(g, c)));
            }
        }
        // Activity entries read as the short class name plus request code, such as "LoginActivity
        // 107"; fragment entries add their sorted arguments, such as "RecordListFragment
        // extra=NT".
        List<String> expected = new ArrayList<>(Arrays.asList("HomeFragment", "LoginActivity 107",
                "FavoritesFragment", "CheckListFragment", "LocationListFragment", "NotificationListFragment",
                "ToggleListFragment", "CategoryListFragment", "RecordListFragment extra=NT",
                "RecordListFragment extra=VU", "RecordListFragment extra=EN", "RecordListFragment extra=CR",
                "StateListFragment"));
        // One entry per Language value, in enum order, each starting LanguageDetailActivity with
        // the value's name as its key.
        for (Language language : Language.values()) {
            expected.add("LanguageDetailActivity key=" + language.name());
        }
        expected.addAll(Arrays.asList("CallListFragment", "ContributorListFragment",
                "SearchMenuFragment selectedCategory=13", "SearchMenuFragment", "SettingsActivity 110"));
        assertEquals(expected, opened);
    }

    /** The count beside the drawer entry with this title, or null when hidden. */
    private static String drawerCount(ExpandableListView drawer, String title) {
        // Only the list's current child views are searched, so an entry must be laid out on screen
        // for its count to be found.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            rows.add(drawer.getChildAt(i));
        }
        View row = rowWith(rows, R.id.title, title);
        TextView count = row.findViewById(R.id.recordcount);
        // A hidden count gives null rather than the stale text it may still hold.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    /** Taps a drawer row; gives the screen shown or the activity started, with its extras. */
    private String tapDrawer(ExpandableListView drawer, long packedPosition) {
        // Idling first lets the previous tap's work finish, so the screen captured as before is
        // the one really shown.
        idle();
        // The packed position becomes an index over all rows, expanded children included;
        // subtracting the first visible position maps it to a child view, for example flat 5 with
        // first visible 2 gives child 3.
        int flat = drawer.getFlatListPosition(packedPosition);
        Fragment before = screen(navigation);
        drawer.performItemClick(drawer.getChildAt(flat - drawer.getFirstVisiblePosition()), flat, drawer.getItemIdAtPosition(flat));
        idle();
        // Reading the next started activity also consumes it, so every tap sees only what it
        // started itself.
        IntentForResult started = shadowOf(navigation).getNextStartedActivityForResult();
        if (started != null) {
            // getShortClassName gives ".LoginActivity" for a class inside the app package, and
            // substring(1) drops the dot; a request code below zero means a plain start, so no
            // number is appended.
            return started.intent.getComponent().getShortClassName().substring(1)
                    + extras(started.intent.getExtras()) + (started.requestCode >= 0 ? " " + started.requestCode : "");
        }
        // The identity comparison gives "-" when the tap left the same fragment instance shown and
        // started nothing.
        return screen(navigation) == before ? "-" : screen(navigation).getClass().getSimpleName() + extras(screen(navigation).getArguments());
    }

    /**
     * Keys are sorted so the output order is fixed; a null bundle gives an empty string, and a
     * bundle holding only extra=NT gives " extra=NT".
     */
    private static String extras(Bundle bundle) {
        StringBuilder text = new StringBuilder();
        for (String key : bundle == null ? new TreeSet<String>() : new TreeSet<>(bundle.keySet())) {
            text.append(' ').append(key).append('=').append(bundle.get(key));
        }
        return text.toString();
    }

    @Test
    public void stateBirdsUnderHeadersSearchByStateAndOpenByName() {
        navigation = startNavigation(context).get();
        View root = show(navigation, 3);
        List<View> rows = rows(root, R.id.item_list);
        // The section headers "States" and "Union Territories" come as rows in the same list as
        // the state names.
        assertEquals(Arrays.asList("States", "Andhra Pradesh", "Bihar", "Jharkhand", "Maharashtra", "Rajasthan",
                "Uttar Pradesh", "Union Territories", "Chandigarh", "Delhi"), texts(rows, R.id.text1));
        assertEquals("House Sparrow", text(rowWith(rows, R.id.text1, "Bihar"), R.id.text2));
        // The header row and the Jharkhand row are both clicked, and neither may start an
        // activity.
        rows.get(0).performClick();
        rowWith(rows, R.id.text1, "Jharkhand").performClick();
        assertNull(nextStarted(navigation));

        // Filtering for "del" keeps the matching row together with its section header, so Delhi
        // comes back under "Union Territories".
        search(navigation, "del");
        rows = rows(root, R.id.item_list);
        assertEquals(Arrays.asList("Union Territories", "Delhi"), texts(rows, R.id.text1));
        // Index 1 is Delhi, because index 0 is its header.
        rows.get(1).performClick();
        Intent detail = nextStarted(navigation);
        assertEquals(RecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The record opens by the bird's name, not by a key.
        assertEquals("House Sparrow", detail.getStringExtra("name"));
    }

    @Test
    public void regionalNamesOfALanguageFilterAndOpenTheRecordByName() {
        // the intent of the drawer's Marathi entry
        Intent intent = new Intent(context, LanguageDetailActivity.class).putExtra("key", Language.MARATHI.name());
        // setup runs the activity through its lifecycle up to resumed, and idle lets its list fill
        // before it is read.
        Activity names = Robolectric.buildActivity(LanguageDetailActivity.class, intent).setup().get();
        idle();
        View root = names.findViewById(R.id.content_navigation);
        assertEquals("Marathi Names", ((Toolbar) names.findViewById(R.id.toolbar)).getTitle().toString());
        List<View> rows = rows(root, R.id.item_list);
        // Rows come in this fixed order with the regional name in text1 and the English name in
        // text2.
        assertEquals(Arrays.asList("चिमणी", "पारवा", "पोपट", "साळुंकी"), texts(rows, R.id.text1));
        assertEquals("Rock Pigeon", text(rows.get(1), R.id.text2));
        // The search text is matched against the regional script directly.
        search(names, "पोपट");
        rows = rows(root, R.id.item_list);
        assertEquals(Arrays.asList("पोपट"), texts(rows, R.id.text1));
        rows.get(0).performClick();
        assertEquals("Rose-ringed Parakeet", nextStarted(names).getStringExtra("name"));
    }

    @Test
    public void regionalNamesWithoutALanguageShowTheDefaultOne() {
        // The intent has no key extra, so the activity falls back to the Hindi list.
        Activity names = Robolectric.buildActivity(LanguageDetailActivity.class, new Intent(context, LanguageDetailActivity.class)).setup().get();
        idle();
        assertEquals("Hindi Names", ((Toolbar) names.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(texts(rows(names.findViewById(R.id.content_navigation), R.id.item_list), R.id.text1).contains("कबूतर"));
    }

    @Test
    public void contributorsShowMedalAndCountAndOpenTheirRecords() {
        navigation = startNavigation(context).get();
        // Index 7 picks the contributors screen; its cards come in this fixed order with the name
        // in primaryText.
        List<View> cards = rows(show(navigation, 7), R.id.item_list);
        assertEquals(Arrays.asList("Alex Morgan", "Sam Morgan", "Asha Kulkarni", "Ravi Menon", "Meera Das", "Imran Shaikh"),
                texts(cards, R.id.primaryText));
        View creator = cards.get(0);
        // The first card is a creator: its creator badge shows, the medal and bird count are gone,
        // and clicking it starts nothing.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE), Arrays.asList(creator.findViewById(R.id.creator).getVisibility(),
                creator.findViewById(R.id.medal).getVisibility(), creator.findViewById(R.id.secondaryText2).getVisibility()));
        creator.performClick();
        assertNull(nextStarted(navigation));

        View asha = cards.get(2);
        assertEquals(Arrays.asList("Pune", "6 birds"), Arrays.asList(text(asha, R.id.secondaryText1), text(asha, R.id.secondaryText2)));
        assertEquals(View.VISIBLE, asha.findViewById(R.id.medal).getVisibility());
        asha.performClick();
        Intent intent = nextStarted(navigation);
        assertEquals(ContributorDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The contributor key travels as a string extra, "101" for Asha Kulkarni.
        assertEquals("101", intent.getStringExtra("key"));

        // The detail activity is built from the very intent the card started, so the key is
        // checked end to end.
        Activity detail = Robolectric.buildActivity(ContributorDetailActivity.class, intent).setup().get();
        View screen = detail.getWindow().getDecorView();
        assertEquals(Arrays.asList("Asha Kulkarni", "6 birds"), Arrays.asList(text(screen, R.id.contributor_name),
                text(screen, R.id.contributor_count)));
        List<View> records = rows(screen, R.id.contributor_records);
        assertEquals(Arrays.asList("Black Kite", "Common Myna", "Eurasian Tree Sparrow", "House Sparrow", "Little Egret",
                "Red-vented Bulbul"), texts(records, R.id.text1));
        // Glide hands the loaded picture itself to the round thumbnail.
        ImageView thumbnail = records.get(0).findViewById(R.id.image);
        // The thumbnail is only checked once Glide has set its drawable, which happens after the
        // click setup, so it is waited for.
        waitFor(() -> thumbnail.getDrawable() instanceof GlideDrawable);
        records.get(0).performClick();
        // The first record, Black Kite, opens by its key "18".
        assertEquals("18", nextStarted(detail).getStringExtra("key"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics, so the glyph's height is measured
    public void contributeMenuOpensTheWizardAndTheSocialLinks() {
        navigation = startNavigation(context).get();
        List<View> rows = rows(show(navigation, 13), R.id.item_list);
        assertEquals(Arrays.asList("Identify a Bird", "Facebook Group", "YouTube Channel"), texts(rows, R.id.text1));
        for (View row : rows) {
            TextView glyph = row.findViewById(R.id.image);
            // Each row's icon is a TextView drawing a glyph; it must be shown and at least as tall
            // as its text size.
            assertTrue(glyph.isShown() && glyph.getHeight() >= glyph.getTextSize());
        }
        rows.get(0).performClick();
        assertEquals(IdRecordWizardActivity.class.getName(), nextStarted(navigation).getComponent().getClassName());
        rows.get(1).performClick();
        // Both social rows start an intent whose data string equals the link held in the string
        // resources.
        assertEquals(navigation.getString(R.string.app_fb_group), nextStarted(navigation).getDataString());
        rows.get(2).performClick();
        assertEquals(navigation.getString(R.string.youtube_channel), nextStarted(navigation).getDataString());
    }

    @Test
    public void otherAppsStartAnInstalledAppElseOfferItsStorePage() {
        // The device has the butterflies app and a store, and refuses intents nothing handles.
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        ComponentName butterflies = new ComponentName("com.dorlenix.butterfliesinfo", "com.dorlenix.butterfliesinfo.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addActivityIfNotPresent(butterflies);
        packages.addIntentFilterForActivity(butterflies, launcher);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dorlenix.flowersinfo"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.android.vending";
        storeApp.activityInfo.name = "Store";
        packages.addResolveInfoForIntent(store, storeApp);
        // With activity checking on, starting an intent no installed activity resolves throws, so
        // the app's fallback path runs instead of a recorded start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        navigation = startNavigation(context).get();
        List<View> rows = rows(show(navigation, 14), R.id.item_list);
        // Index 14 picks the other-apps screen, which lists six apps.
        assertEquals(6, rows.size());
        rows.get(0).performClick();
        Intent started = nextStarted(navigation);
        assertEquals(butterflies, started.getComponent());
        // The installed app is started in a new task from its launcher component.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertEquals("Flowers Info", text(rows.get(1), R.id.text1));
        rows.get(1).performClick();
        // Flowers Info has no installed activity, so the click starts nothing and asks instead.
        assertNull(nextStarted(navigation));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to install Flowers Info from the store?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only after the positive button does the store page start, with the same data as the
        // registered store intent.
        assertEquals(store.getData(), nextStarted(navigation).getData());
    }
}
