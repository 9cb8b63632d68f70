/*
 * Robolectric tests of RecordDetailActivity: its header, the info tab's cards, the photos tab
 * served by a LocalServer, the floating menu actions and the result it gives on back. install
 * starts a fresh server and points both the app and https traffic at it, and stopServer clears
 * those system properties so no later test inherits them. Tests open the activity by key or by
 * name through open, find a tab's fragment with fragment, lay a list out with laidOut so its cards
 * are bound, then read visible texts with texts or click views and check the intents the shadow
 * activity recorded.
 */
package com.dorlenix.birdsinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlenix.birdsinfo.filter.ConservationStatus;
import com.dorlenix.birdsinfo.filter.PopulationTrend;
import com.dorlenix.birdsinfo.fragments.FavoritesFragment;
import com.dorlenix.birdsinfo.fragments.GalleryFragment;
import com.dorlenix.birdsinfo.fragments.RecordInfoFragment;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.LocalServer;

public class RecordDetailTest extends AppTestCase {
    /**
     * Null after a test stops the server itself, which stopServer checks before stopping it.
     */
    private LocalServer server;

    /** Every screen here loads the photos tab, so each test points the app at the local server. */
    @Before
    public void install() throws Exception {
        installDatabase();
        // Started with port 0; the port actually used is read back from getPort for the proxy
        // setting below.
        server = LocalServer.start(0);
        server.useForApp();
        // The video thumbnails are https: they go to the local server too, which turns them down.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // Cleared after every test because withNoServerThePhotosTabShowsTheEmptyView sets it.
        System.clearProperty("birdsinfo.server");
        // Left set, these would send https requests of later tests to a port that is already
        // closed.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * setup brings the activity up to resumed; the controller is returned so a test can drive
     * pause and resume later.
     */
    private ActivityController<RecordDetailActivity> open(String extra, String value) {
        Intent intent = new Intent(context, RecordDetailActivity.class).putExtra(extra, value);
        return Robolectric.buildActivity(RecordDetailActivity.class, intent).setup();
    }

    /**
     * Searches the activity's fragments and returns the first of the asked type; when none is
     * shown it fails with the type's name rather than a null pointer further on.
     */
    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment f : ((RecordDetailActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Lays the list out tall enough that every card is bound. */
    private static RecyclerView laidOut(View view) {
        // Exact specs of 1080 by 20000 pixels make the list bind cards down to that height.
        RecyclerView list = (RecyclerView) view;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The info card whose label reads the given text. */
    private static View card(RecyclerView list, String label) {
        // Only bound children are searched; when no card has that label the result is null, which
        // the tests use to check whether a card exists.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView labelView = child.findViewById(R.id.label);
            // contentEquals compares the label as a CharSequence, so a styled label still matches.
            if (labelView != null && label.contentEquals(labelView.getText())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Collects texts depth first into the given list and returns that list; only each TextView's
     * own visibility is checked, not its parents'.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The resource id the ImageView's drawable was created from, so icons are compared by
     * resource.
     */
    private static int imageRes(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The clans button draws its icon as the top layer of its background. */
    private static int icon(FloatingActionButton button) {
        LayerDrawable layers = (LayerDrawable) button.getBackground();
        // The top layer is the last index, one less than the number of layers.
        return shadowOf(layers.getDrawable(layers.getNumberOfLayers() - 1)).getCreatedFromResId();
    }

    @Test
    public void headerShowsTheRecordByKeyOrByNameWithItsTwoTabs() {
        // Key "19" opens the Indian Vulture; the expected labels and icons come from the enums, so
        // the test follows their values.
        Activity activity = open("key", "19").get();
        assertEquals("Indian Vulture", text(activity, R.id.tvRecordName));
        assertEquals("Gyps indicus", text(activity, R.id.tvScientificName));
        assertEquals(ConservationStatus.CRITICALLY_ENDANGERED.getLabel(), text(activity, R.id.tvExtinctionRisk));
        assertEquals(ConservationStatus.CRITICALLY_ENDANGERED.getDetailsIconRes(), imageRes(activity, R.id.ivExtinctionRisk));
        assertEquals(PopulationTrend.DECREASING.getLabel(), text(activity, R.id.tvPopulation));
        assertEquals(PopulationTrend.DECREASING.getIconRes(), imageRes(activity, R.id.ivPopulation));
        assertEquals("Birds of Prey", text(activity, R.id.tvCategory));
        assertEquals(activity.getString(R.string.material_icon_category_1), text(activity, R.id.ivCategory));
        TabLayout tabs = activity.findViewById(R.id.materialup_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tab_info), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.tab_photos), tabs.getTabAt(1).getText().toString());
        // The record icon is set asynchronously, so the test only passes once it appears.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.ivRecordIcon)).getDrawable() != null);

        // Opening by name must give the same header as opening by key.
        Activity byName = open("name", "Rock Pigeon").get();
        assertEquals("Rock Pigeon", text(byName, R.id.tvRecordName));
        assertEquals("Pigeons and Doves", text(byName, R.id.tvCategory));
    }

    @Test
    public void infoShowsACardPerFieldWithTheSizeInTheChosenUnit() {
        // The unit is stored before the activity opens so the info tab reads it; commit writes
        // synchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sizeunit", "in").commit();
        Activity activity = open("key", "11").get();
        RecyclerView list = laidOut(fragment(activity, RecordInfoFragment.class).getView());
        List<String> shown = texts(list, new ArrayList<String>());
        assertTrue(shown.contains("House Sparrow (HOSP)"));
        // The size card shows the size in inches, the unit set above.
        assertTrue(shown.contains("Sparrow (5.5 - 6.3 in)"));
        assertTrue(shown.contains("Passeriformes"));
        assertTrue(shown.contains("Passeridae"));
        assertTrue(shown.contains("Songbirds"));
        // The collected list is the failure message, so a miss shows every visible text.
        assertTrue(shown.toString(), shown.contains("Different"));
        String facts = ((TextView) card(list, activity.getString(R.string.label_facts)).findViewById(R.id.text)).getText().toString();
        assertTrue(facts.contains("Nests in holes in buildings") && facts.contains("Takes dust baths"));
        for (String label : new String[]{"label_regionalname", "label_calls", "title_sub_records", "title_related_records", "title_contributors"}) {
            // Each label is looked up by resource name, and the name is the failure message, so a
            // missing card is named.
            int res = activity.getResources().getIdentifier(label, "string", activity.getPackageName());
            assertNotNull(label, card(list, activity.getString(res)));
        }

        View food = card(list, activity.getString(R.string.label_food));
        TextView foodText = food.findViewById(R.id.text);
        // The food card starts collapsed: its text is gone and only its icons show.
        assertEquals(View.GONE, foodText.getVisibility());
        assertTrue(((ViewGroup) food.findViewById(R.id.icons)).getChildCount() > 0);
        // Each header click toggles the text and flips the arrow between expand less and expand
        // more.
        food.findViewById(R.id.header).performClick();
        assertEquals(View.VISIBLE, foodText.getVisibility());
        assertEquals("Seeds, Grains, Insects, Caterpillars", foodText.getText().toString());
        assertEquals(R.drawable.ic_expand_less, shadowOf(((ImageView) food.findViewById(R.id.buttonMore)).getDrawable()).getCreatedFromResId());
        food.findViewById(R.id.header).performClick();
        assertEquals(View.GONE, foodText.getVisibility());
        assertEquals(R.drawable.ic_expand_more, shadowOf(((ImageView) food.findViewById(R.id.buttonMore)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void parentSubRecordAndContributorOpenTheirDetails() {
        // Record "12" has a parent card that opens record "11".
        Activity child = open("key", "12").get();
        RecyclerView list = laidOut(fragment(child, RecordInfoFragment.class).getView());
        card(list, child.getString(R.string.title_parent_record)).findViewById(R.id.cardview).performClick();
        // getNextStartedActivity consumes the intent, so each later check sees only the next
        // start.
        Intent started = shadowOf(child).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("11", started.getStringExtra("key"));

        Activity parent = open("key", "11").get();
        list = laidOut(fragment(parent, RecordInfoFragment.class).getView());
        RecyclerView subRecords = card(list, parent.getString(R.string.title_sub_records)).findViewById(R.id.listRecords);
        // The parent record has exactly one sub-record, which opens "12".
        assertEquals(1, subRecords.getChildCount());
        subRecords.getChildAt(0).performClick();
        started = shadowOf(parent).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("12", started.getStringExtra("key"));

        RecyclerView contributors = card(list, parent.getString(R.string.title_contributors)).findViewById(R.id.listRecords);
        List<String> names = texts(contributors, new ArrayList<String>());
        assertTrue(names.toString(), names.contains("Asha Kulkarni") && names.contains("Ravi Menon"));
        // The contributor list names people; the team name never appears in it.
        assertFalse(names.contains("Field Guide Team"));
        contributors.getChildAt(0).performClick();
        // The first entry, like the creators in the test below, starts nothing when clicked.
        assertNull(shadowOf(parent).getNextStartedActivity());
        // Index 2 is the first real contributor, Asha Kulkarni, opened by key "101".
        contributors.getChildAt(2).performClick();
        started = shadowOf(parent).getNextStartedActivity();
        assertEquals(ContributorDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("101", started.getStringExtra("key"));
    }

    @Test
    public void recordWithoutContributorsShowsOnlyTheTwoCreators() {
        Activity activity = open("key", "24").get();
        RecyclerView list = laidOut(fragment(activity, RecordInfoFragment.class).getView());
        RecyclerView contributors = card(list, activity.getString(R.string.title_contributors)).findViewById(R.id.listRecords);
        // Record "24" has no contributors, so its list holds only the two creators.
        assertEquals(2, contributors.getAdapter().getItemCount());
        List<String> names = texts(contributors, new ArrayList<String>());
        assertTrue(names.toString(), names.contains("Alex Morgan") && names.contains("Sam Morgan"));
    }

    @Test
    public void photosFromTheServerThenVideoTilesThatOpenYouTubeOrTheBrowser() {
        // The controller is kept so the activity can be paused and resumed mid-test.
        ActivityController<RecordDetailActivity> controller = open("key", "11");
        GalleryFragment gallery = fragment(controller.get(), GalleryFragment.class);
        RecyclerView photos = gallery.getView().findViewById(R.id.item_list);
        // The photos arrive from the server, so nothing is read until the result container shows.
        waitFor(() -> gallery.getView().findViewById(R.id.resultContainer).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(View.GONE, gallery.getView().findViewById(android.R.id.empty).getVisibility());
        // Four items for record "11": two photos, then two video tiles at indexes 2 and 3.
        assertEquals(4, photos.getAdapter().getItemCount());
        laidOut(photos);
        List<String> captions = texts(photos.getChildAt(0), new ArrayList<String>());
        assertTrue(captions.toString(), captions.contains("Male at a feeder") && captions.contains("Photo by Asha Rao"));
        List<String> second = texts(photos.getChildAt(1), new ArrayList<String>());
        // The second photo shows its caption but not the credit line that reads "Photo by Admin".
        assertTrue(second.contains("Female on a wire") && !second.contains("Photo by Admin"));

        photos.getChildAt(0).performClick();
        // Clicking a photo starts no activity.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        photos.getChildAt(2).performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // A video first opens through the vnd.youtube scheme with the video id.
        assertEquals(Uri.parse("vnd.youtube:ytHOSP00001"), started.getData());

        // Back from the player; now no app takes vnd.youtube: the browser opens youtu.be.
        controller.pause().resume();
        // From here only the browser registered below handles ACTION_VIEW, and only for https, so
        // the vnd.youtube intent fails and the tile falls back to a youtu.be link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("https");
        ComponentName browserName = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browserName);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browserName, browser);
        photos.getChildAt(3).performClick();
        started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://youtu.be/ytHOSP00002"), started.getData());
    }

    @Test
    public void aVideoTileReusedForAPhotoShowsThePhotosCaption() {
        GalleryFragment gallery = fragment(open("key", "13").get(), GalleryFragment.class);
        RecyclerView photos = gallery.getView().findViewById(R.id.item_list);
        // Record "13" has five gallery items, one of them a video, and the count is only reached
        // once the server replies.
        waitFor(() -> photos.getAdapter().getItemCount() == 5);
        // On a screen one tile high, down to the video and back up: the video's tile comes back for a photo.
        photos.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // At 100 pixels high only a tile or so is bound, so scrolling 2000 down and back recycles
        // the holders and rebinds the video's holder for a photo.
        photos.layout(0, 0, 1080, 100);
        photos.scrollBy(0, 2000);
        photos.scrollBy(0, -2000);
        View first = photos.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, first.findViewById(R.id.text1).getVisibility());
        // After rebinding, position 0 must show its caption and have no background on its image
        // container.
        assertNull(first.findViewById(R.id.image_container).getBackground());
    }

    @Test
    public void withNoServerThePhotosTabShowsTheEmptyView() {
        // The address is read before stopping, so the app is pointed at a port nothing listens on;
        // nulling the field keeps stopServer from stopping it twice.
        String deadAddress = server.getBaseUrl();
        server.stop();
        server = null;
        System.setProperty("birdsinfo.server", deadAddress);
        GalleryFragment gallery = fragment(open("key", "14").get(), GalleryFragment.class);
        View empty = gallery.getView().findViewById(android.R.id.empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // With the empty view shown, both the list and the progress view are gone.
        assertEquals(View.GONE, gallery.getView().findViewById(R.id.item_list).getVisibility());
        assertEquals(View.GONE, gallery.getView().findViewById(R.id.result_progress_view).getVisibility());
    }

    @Test
    public void favouriteWebPageAndShareActions() {
        Activity activity = open("key", "11").get();
        FloatingActionButton favourite = activity.findViewById(R.id.float_menu_item1);
        assertEquals(activity.getString(R.string.menu_add), favourite.getLabelText());
        // Each click toggles the favorite: the label, the icon and the database follow, and a
        // message naming the bird appears in the window; idle lets that work finish before the
        // checks.
        favourite.performClick();
        idle();
        assertTrue(database.getFavoriteIds().contains("11"));
        assertEquals(activity.getString(R.string.menu_remove), favourite.getLabelText());
        assertEquals(R.drawable.ic_action_favorite_blue, icon(favourite));
        assertTrue(texts(activity.getWindow().getDecorView(), new ArrayList<String>()).contains("House Sparrow added to favorites"));
        favourite.performClick();
        idle();
        assertFalse(database.getFavoriteIds().contains("11"));
        assertEquals(activity.getString(R.string.menu_add), favourite.getLabelText());
        assertEquals(R.drawable.ic_action_favorite_outline_blue, icon(favourite));
        assertTrue(texts(activity.getWindow().getDecorView(), new ArrayList<String>()).contains("House Sparrow removed from favorites"));

        // The fourth menu item opens the record's web page in a VIEW intent.
        activity.findViewById(R.id.float_menu_item4).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.field-notes.example/birds/house-sparrow"), web.getData());

        // The fifth shares a picture: a chooser wrapping an ACTION_SEND of image/png whose stream
        // is a content URI to House_Sparrow.png, and that file must exist in the external cache
        // and not be empty.
        activity.findViewById(R.id.float_menu_item5).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        File png = new File(activity.getExternalCacheDir(), "House_Sparrow.png");
        assertTrue(png.length() > 0);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue(stream.toString().endsWith("House_Sparrow.png"));
    }

    @Test
    public void withoutARecordTheMenuActionsOnlyCloseTheMenu() {
        // "Dodo" matches no record, so neither the favorite nor the web page item may start
        // anything or write a favorite.
        RecordDetailActivity activity = open("name", "Dodo").get();
        for (int id : new int[]{R.id.float_menu_item1, R.id.float_menu_item4}) {
            activity.findViewById(id).performClick();
        }
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(database.getFavoriteIds().isEmpty());
    }

    @Test
    public void backFromAWidgetLaunchOpensTheNavigationScreen() {
        // The widget action and flag make back open the navigation screen and finish the detail
        // screen, instead of just closing it.
        Intent intent = new Intent(context, RecordDetailActivity.class).setAction("WidgetViewRecordInfo")
                .putExtra("key", "14").putExtra("called_from_widget", true);
        Activity activity = Robolectric.buildActivity(RecordDetailActivity.class, intent).setup().get();
        activity.onBackPressed();
        assertEquals(NavigationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromFavouritesAfterRemovalDropsTheRow() {
        // Two favorites, so exactly one row must be left after removing one.
        database.addFavorite("14");
        database.addFavorite("16");
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // The first screen must be shown before switching to index 2, the favorites list.
        waitFor(() -> navigation.getSupportFragmentManager().findFragmentById(R.id.content_navigation) != null);
        navigation.showScreen(2, null);
        waitFor(() -> navigation.getSupportFragmentManager().findFragmentById(R.id.content_navigation) instanceof FavoritesFragment);
        RecyclerView rows = navigation.getSupportFragmentManager().findFragmentById(R.id.content_navigation).getView().findViewById(R.id.item_list);
        laidOut(rows);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Row order is not assumed; the Common Myna row is picked by its text.
        View myna = rows.getChildAt(texts(rows.getChildAt(0), new ArrayList<String>()).contains("Common Myna") ? 0 : 1);
        myna.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(navigation).getNextStartedActivityForResult();
        // Favorites open the record for a result with request code 100.
        assertEquals(100, opened.requestCode);

        // The detail is built from the intent favorites started; its first menu item removes the
        // favorite, so back returns RESULT_OK carrying removeRecordId "14".
        RecordDetailActivity detail = Robolectric.buildActivity(RecordDetailActivity.class, opened.intent).setup().get();
        detail.findViewById(R.id.float_menu_item1).performClick();
        detail.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("14", shadowOf(detail).getResultIntent().getStringExtra("removeRecordId"));

        // Handing the result back to the navigation activity drops the removed row, taking the
        // list from two rows to one.
        shadowOf(navigation).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        idle();
        assertEquals(1, rows.getAdapter().getItemCount());
        assertFalse(database.getFavoriteIds().contains("14"));
    }
}
