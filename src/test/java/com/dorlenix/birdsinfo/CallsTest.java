/*
 * Robolectric tests of the calls screen, its player panel and a record's calls card, each run
 * against a LocalServer that is started before and stopped after every test. Tests either open
 * NavigationActivity through openCalls or build RecordDetailActivity directly, tap rows and the
 * action icon, and then check the views, the shadow MediaPlayers and the database. A test that
 * plays audio must call servedCall before any player is created, because it registers the
 * MediaInfo for the call's data URI and installs the listener that collects every new MediaPlayer
 * into players in creation order. Background downloads are awaited either with waitFor on a
 * condition or with awaitDownloads, and both are followed by idling the main looper.
 */
package com.dorlenix.birdsinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.androizen.materialdesign.widget.IconRoundedLetterView;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.dorlenix.birdsinfo.fragments.CallListFragment;
import com.dorlenix.birdsinfo.fragments.RecordInfoFragment;
import com.dorlenix.birdsinfo.model.Call;

import server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CallsTest extends AppTestCase {

    /**
     * Set only by openCalls, so it stays null in tests that build RecordDetailActivity on their
     * own.
     */
    private NavigationActivity activity;
    private LocalServer server;
    /**
     * Filled by the create listener that servedCall installs, so players.get(0) is the first
     * player made in the test and players.get(1) the next; it stays empty if servedCall was never
     * called.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = LocalServer.start(0);
        server.useForApp();
    }

    @After
    public void stopServer() {
        // Runs as an @After method, so the server is stopped even when a test fails.
        server.stop();
    }

    /** The served file as the app stores it (Base64), with the player's MediaInfo registered for it. */
    private String servedCall(String fileName, int durationMs) throws Exception {
        // The same Base64 string is both returned as the stored data and used in the data URI
        // below, so a player given the stored call's data finds a matching MediaInfo.
        String data = Base64.encodeToString(Files.readAllBytes(Paths.get("stubs/server/files", fileName)), Base64.DEFAULT);
        // The shadow player needs a MediaInfo for each data source it is asked to play; durationMs
        // is the length it reports and 0 is its preparation delay, so a 10000 ms call reaches 30%
        // progress after 3 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("data:audio/mpeg;base64," + data),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return data;
    }

    /** Starts the app and opens the calls screen from the drawer's screen number. */
    private RecyclerView openCalls() {
        activity = Robolectric.buildActivity(NavigationActivity.class,
                new Intent(context, NavigationActivity.class)).setup().get();
        // The activity's first fragment must be in place before showScreen replaces it with the
        // calls list.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_navigation) != null);
        activity.showScreen(16, null);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_navigation) instanceof CallListFragment);
        // Robolectric gives views no size of their own, so the list is measured and laid out by
        // hand before its rows are read.
        return layOut(activity.findViewById(R.id.item_list));
    }

    private static RecyclerView layOut(RecyclerView list) {
        // Idles first so that pending adapter changes are applied before the measure.
        idle();
        // 4000 px is tall enough for all five calls to be bound, so the child count equals the
        // number of listed calls.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only attached children are read, e.g. "House Sparrow/Song", so the result depends on
            // a layOut having run first.
            texts.add(((TextView) row.findViewById(R.id.text1)).getText() + "/" + ((TextView) row.findViewById(R.id.text2)).getText());
        }
        return texts;
    }

    private String actionGlyph() {
        // The action icon shows a material icon glyph, and tests compare it with
        // R.string.material_icon_download, play or stop to tell which action the icon offers.
        return ((IconRoundedLetterView) activity.findViewById(R.id.action)).getTitleText();
    }

    @Test
    public void callsScreenListsEveryCallWithThumbnailAndSearchesByRecordName() {
        RecyclerView list = openCalls();
        assertEquals("[House Sparrow/Alarm call, House Sparrow/Song, Common Myna/Calls, Red-vented Bulbul/Song, "
                + "Black Kite/Whistle]", rowTexts(list).toString());
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView thumbnail = list.getChildAt(i).findViewById(R.id.image);
            // Glide loads each thumbnail asynchronously, so the test waits until every row's image
            // holds a GlideDrawable.
            waitFor(() -> thumbnail.getDrawable() instanceof GlideDrawable);
        }

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        EditText search = activity.findViewById(R.id.searchTextView);
        search.setText("sparrow");
        // The IME search action submits the query; the list is laid out again afterwards because
        // filtering changes its children.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        layOut(list);
        assertEquals(2, list.getChildCount());
        assertEquals("[House Sparrow/Alarm call, House Sparrow/Song]", rowTexts(list).toString());
    }

    @Test
    public void theStoreFindsEveryListedCallWithItsOwnDownloadedState() {
        // Checks the store directly, with no screen open.
        installDatabase();
        Call song = database.getCallByRecordAndFile("11", "house-sparrow-song.mp3");
        // Storing data on this one call should make it the only call that reports isDownloaded,
        // which the loop below checks.
        song.setData("c29uZw==");
        database.updateCall(song);
        for (Call listed : database.getAllCalls()) {
            Call stored = database.getCallByRecordAndFile(listed.getRecordId(), listed.getFileName());
            assertEquals(listed.getName() + "/" + listed.getComments(), stored.getName() + "/" + stored.getComments());
            assertEquals(listed.getFileName().equals("house-sparrow-song.mp3"), stored.isDownloaded());
        }
        assertEquals(2, database.getCallsByRecordId("11").size());
        // The myna file belongs to record 14, so the pair of record 11 and that file matches no
        // call and gives null.
        assertNull(database.getCallByRecordAndFile("11", "common-myna-calls.mp3"));
    }

    @Test
    public void choosingACallOpensThePlayerPanelWithItsNameAndComment() {
        RecyclerView list = openCalls();
        View panel = activity.findViewById(R.id.playerContainer);
        assertEquals(View.GONE, panel.getVisibility());
        // Row 2 is the Common Myna call, going by the listed order.
        list.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Common Myna", ((TextView) activity.findViewById(R.id.tvCallRecordName)).getText().toString());
        assertEquals("Calls", ((TextView) activity.findViewById(R.id.tvCallComments)).getText().toString());
        // The call has no stored data yet, so the panel offers a download.
        assertEquals(context.getString(R.string.material_icon_download), actionGlyph());
    }

    @Test
    public void offlineADownloadShowsUnableToDownloadAndStoresNothing() {
        RecyclerView list = openCalls();
        // With no active network the connectivity manager reports the device offline before the
        // download is tapped.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.getChildAt(2).performClick();
        activity.findViewById(R.id.action).performClick();
        idle();
        assertEquals("Unable to download the call", ShadowToast.getTextOfLatestToast());
        assertFalse(database.getCallByRecordAndFile("14", "common-myna-calls.mp3").isDownloaded());
        assertEquals(context.getString(R.string.material_icon_download), actionGlyph());
    }

    @Test
    public void aCallNotYetDownloadedIsFetchedStoredAndPlayed() throws Exception {
        // Registered before the app opens, so the player created after the download already has
        // its MediaInfo.
        String data = servedCall("common-myna-calls.mp3", 10000);
        RecyclerView list = openCalls();
        list.getChildAt(2).performClick();
        activity.findViewById(R.id.action).performClick();
        // The download runs in the background; playing starts only after it is stored.
        waitFor(() -> !players.isEmpty() && players.get(0).isPlaying());

        Call stored = database.getCallByRecordAndFile("14", "common-myna-calls.mp3");
        assertTrue(stored.isDownloaded());
        // What is stored is exactly the Base64 of the served file.
        assertEquals(data, stored.getData());
        assertEquals(context.getString(R.string.material_icon_stop), actionGlyph());
        assertEquals(View.GONE, activity.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void aDownloadedCallPlaysFromItsStoredDataFollowsProgressAndStopsOnTheSecondTap() throws Exception {
        installDatabase();
        Call call = database.getCallByRecordAndFile("14", "common-myna-calls.mp3");
        // Storing the served data up front marks the call downloaded, so the panel shows play
        // instead of download.
        call.setData(servedCall("common-myna-calls.mp3", 10000));
        database.updateCall(call);
        RecyclerView list = openCalls();
        list.getChildAt(2).performClick();
        assertEquals(context.getString(R.string.material_icon_play), actionGlyph());

        View action = activity.findViewById(R.id.action);
        action.performClick();
        idle();
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        // The player's source is the call's sound source, built from its stored data.
        assertEquals(DataSource.toDataSource(call.getSoundSource()), shadowOf(player).getDataSource());
        assertEquals(context.getString(R.string.material_icon_stop), actionGlyph());
        // Advances the clock 3 s into a 10000 ms call, so the progress bar reads 3000 / 10000 =
        // 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ProgressBar progress = activity.findViewById(R.id.song_progressbar);
        assertEquals(30, progress.getProgress());
        // Tapping another row while a call plays leaves the panel on the playing call.
        list.getChildAt(0).performClick();
        assertEquals("Common Myna", ((TextView) activity.findViewById(R.id.tvCallRecordName)).getText().toString());

        action.performClick();
        // A second tap stops playback, and END shows the player has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(context.getString(R.string.material_icon_play), actionGlyph());

        // A third tap makes a new player, which is players.get(1).
        action.performClick();
        idle();
        MediaPlayer second = players.get(1);
        assertTrue(second.isPlaying());
        // Switching to screen 11 while playing must release the player.
        activity.showScreen(11, null);
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    /** Waits until the downloads started so far have ended, then runs what they posted. */
    private static void awaitDownloads() {
        // A one-element array, because the lambda can't assign to a local variable.
        boolean[] done = {false};
        // The marker runs only after the tasks queued earlier on the same serial executor have
        // finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        waitFor(() -> done[0]);
        // Runs what the finished tasks posted to the main looper.
        idle();
    }

    /** The calls card of a record's info tab: its horizontal list, laid out. */
    private RecyclerView callsCard(RecordDetailActivity detail) {
        // The info tab's fragment is taken to be the first fragment of the detail activity, and
        // its root view is the list of field cards.
        RecyclerView fields = layOut((RecyclerView) ((RecordInfoFragment) detail.getSupportFragmentManager().getFragments().get(0)).getView());
        for (int i = 0; i < fields.getChildCount(); i++) {
            TextView label = fields.getChildAt(i).findViewById(R.id.label);
            // Finds the card by its label text rather than by position; rows without a label view
            // are skipped.
            if (label != null && context.getString(R.string.label_calls).contentEquals(label.getText())) {
                return layOut(fields.getChildAt(i).findViewById(R.id.listRecords));
            }
        }
        throw new AssertionError("no calls card");
    }

    @Test
    public void leavingWhileACallDownloadsDropsTheDownloadWithoutACrash() {
        installDatabase();
        RecyclerView list = openCalls();
        list.getChildAt(2).performClick();
        // The server answers once the user has left: its handler waits on the server's lock.
        synchronized (server) {
            activity.findViewById(R.id.action).performClick();
            activity.showScreen(11, null);
            idle();
        }
        // Waits after the lock is released, so that the held answer is sent and the abandoned
        // download task completes.
        awaitDownloads();
        ActivityController<RecordDetailActivity> detail = Robolectric.buildActivity(RecordDetailActivity.class,
                new Intent(context, RecordDetailActivity.class).putExtra("key", "11")).setup();
        synchronized (server) {
            // Row 1 of the card is the House Sparrow song; the activity is destroyed while the
            // server is still held.
            callsCard(detail.get()).getChildAt(1).performClick();
            detail.pause().stop().destroy();
        }
        awaitDownloads();
        // Neither abandoned download may have stored data, even though the server did answer both
        // requests.
        assertFalse(database.getCallByRecordAndFile("14", "common-myna-calls.mp3").isDownloaded());
        assertFalse(database.getCallByRecordAndFile("11", "house-sparrow-song.mp3").isDownloaded());
    }

    @Test
    public void aRecordsCallsCardDownloadsPlaysAndStopsItsCalls() throws Exception {
        installDatabase();
        // Registered before the detail opens, so the player made after the download finds its
        // MediaInfo.
        String data = servedCall("house-sparrow-song.mp3", 10000);
        ActivityController<RecordDetailActivity> controller = Robolectric.buildActivity(RecordDetailActivity.class,
                new Intent(context, RecordDetailActivity.class).putExtra("key", "11")).setup();
        RecyclerView calls = callsCard(controller.get());
        // Record 11 has two calls, the alarm call and the song.
        assertEquals(2, calls.getChildCount());
        View song = calls.getChildAt(1);
        assertEquals("Song", ((TextView) song.findViewById(R.id.secondaryText1)).getText().toString());
        // The progress bar stays hidden until the call plays.
        assertEquals(View.INVISIBLE, song.findViewById(R.id.call_play_progress).getVisibility());

        song.performClick();
        waitFor(() -> !players.isEmpty() && players.get(0).isPlaying());
        // Only the tapped call is stored; the alarm call of the same record stays not downloaded.
        assertEquals(data, database.getCallByRecordAndFile("11", "house-sparrow-song.mp3").getData());
        assertFalse(database.getCallByRecordAndFile("11", "house-sparrow-alarm.mp3").isDownloaded());
        // Lays the card out again and fetches the row anew, because rebinding can replace the
        // child view.
        layOut(calls);
        song = calls.getChildAt(1);
        assertEquals(View.VISIBLE, song.findViewById(R.id.call_play_progress).getVisibility());
        assertEquals(context.getString(R.string.material_icon_stop),
                ((IconRoundedLetterView) song.findViewById(R.id.action)).getTitleText());
        // Five seconds into a 10000 ms call gives 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(50, ((SeekBar) song.findViewById(R.id.call_play_progress)).getProgress());

        // Tapping the playing row stops it and releases its player.
        song.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(context.getString(R.string.material_icon_play),
                ((IconRoundedLetterView) song.findViewById(R.id.action)).getTitleText());

        song.performClick();
        idle();
        assertTrue(players.get(1).isPlaying());
        // Pausing the activity releases the player that is playing.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }
}
