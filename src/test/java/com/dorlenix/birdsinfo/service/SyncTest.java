/*
 * Robolectric tests run sign-in and sync end to end against a LocalServer that each test starts on
 * a free port and points the app at. The app is launched from its launcher intent. Sign-in goes
 * through the LoginActivity that NavigationActivity starts for result, and each sync is the
 * SyncService intent some activity started; runStartedSync builds and runs that service, then
 * waits on a condition the test passes in. The user token, user JSON and last sync date are held
 * in AppPreferences, so tests seed them before startApp and read them back afterwards. Records,
 * favourites and checklists set up in the database beforehand show what the service uploads,
 * purges and downloads.
 */
package com.dorlenix.birdsinfo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorlenix.birdsinfo.AppTestCase;
import com.dorlenix.birdsinfo.LoginActivity;
import com.dorlenix.birdsinfo.NavigationActivity;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.fragments.HomeFragment;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.DateUtils;
import com.dorlenix.birdsinfo.model.Checklist;
import com.dorlenix.birdsinfo.model.SightingRecord;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import server.LocalServer;

/**
 * Sign-in and sync against the local replacement server (stubs/server), started per test.
 */
public class SyncTest extends AppTestCase {
    /**
     * The code the local server accepts, and the key under which it holds favourites and
     * checklists; any other code used here is refused.
     */
    private static final String CODE = "BIRD-1234";
    private LocalServer server;
    private NavigationActivity navigation;
    /**
     * Kept by signIn so a test can hand the login result back to the navigation activity that
     * asked for it.
     */
    private ShadowActivity.IntentForResult started;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server bind any free port, and it is stopped after every test so the
        // next one starts its own.
        server = LocalServer.start(0);
        server.useForApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The app from its launcher intent, on the home screen. */
    private void startApp() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        navigation = Robolectric.buildActivity(NavigationActivity.class, launch).setup().get();
        // Waiting for HomeFragment makes sure the launch has finished on the home screen before a
        // test clicks header buttons.
        waitFor(() -> navigation.getSupportFragmentManager().findFragmentById(R.id.content_navigation) instanceof HomeFragment);
    }

    /** Runs the SyncService the activity started, as Android would, and waits for its broadcast chain to end. */
    private void runStartedSync(Activity activity, Callable<Boolean> ended) {
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(SyncService.class.getName(), service.getComponent().getClassName());
        // Every sync these tests start must ask the service to check the user.
        assertTrue(service.getBooleanExtra("perform_user_check", false));
        // Flags 0 and start id 1 deliver the started intent as Android would; the service is
        // created here, because Robolectric only records the start.
        Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1);
        // The service reports through broadcasts and finishes later, so each caller supplies the
        // condition that marks the end of its chain.
        waitFor(ended);
        idle();
    }

    /** Opens the LoginActivity the navigation screen started for result 107, types the code and signs in. */
    private LoginActivity signIn(String code, boolean good) {
        started = shadowOf(navigation).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request code 107 identifies the login result the navigation activity handles.
        assertEquals(107, started.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        ((EditText) login.findViewById(R.id.login_code)).setText(code);
        login.findViewById(R.id.login_button).performClick();
        // The token is saved as soon as Sign in is clicked, before the service has checked it.
        assertEquals(code, AppPreferences.getInstance().getUserToken());
        // A good code ends with the login screen finishing, while a refused one ends with the
        // button enabled again for another try.
        runStartedSync(login, () -> good ? login.isFinishing() : login.findViewById(R.id.login_button).isEnabled());
        return login;
    }

    private void storeSignedInUser() {
        AppPreferences.getInstance().setUserToken(CODE);
        // Writing the token and user JSON directly makes the app start signed in, with no login
        // screen.
        AppPreferences.getInstance().setUserJson("{\"UserId\":\"7\",\"UserName\":\"Asha Rao\",\"UserType\":\"Contributor\",\"Thumbnail\":[]}");
    }

    private String text(int id) {
        return ((TextView) navigation.findViewById(id)).getText().toString();
    }

    @Test
    public void goodCodeFromTheHomeScreenSignsInAndTheHeaderShowsTheUser() {
        startApp();
        // While signed out, the header button shows the sign-in title instead of sign out.
        assertEquals(context.getString(R.string.title_section0), text(R.id.sign_out_button));
        navigation.findViewById(R.id.sign_out_button).performClick();
        LoginActivity login = signIn(CODE, true);

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(AppPreferences.getInstance().isLoggedIn());
        // Only once RESULT_OK reaches the navigation activity does the header switch to the
        // signed-in user.
        shadowOf(navigation).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("Asha Rao", text(R.id.tvContributor));
        assertEquals("Contributor", text(R.id.tvUserType));
        assertEquals(View.VISIBLE, navigation.findViewById(R.id.tvContributor).getVisibility());
        assertEquals(View.VISIBLE, navigation.findViewById(R.id.sync_button).getVisibility());
        assertEquals(context.getString(R.string.title_sign_out), text(R.id.sign_out_button));
        assertTrue(((ImageView) navigation.findViewById(R.id.header_logo)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void wrongCodeFromTheDrawerIsRefusedAndClearsTheUser() {
        startApp();
        // Screen 0 starts the same LoginActivity for result from the drawer.
        navigation.showScreen(0, null);
        LoginActivity login = signIn("WRONG-0000", false);

        assertFalse(login.isFinishing());
        assertFalse(AppPreferences.getInstance().isLoggedIn());
        // The refused code is cleared to an empty string rather than kept.
        assertEquals("", AppPreferences.getInstance().getUserToken());
        assertEquals(context.getString(R.string.error_sync_profile),
                ((TextView) login.findViewById(R.id.login_status)).getText().toString());
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void homeSyncWithACodeTheServerRefusesEndsInFailureAndClearsTheUser() {
        // The stored token is one the server refuses, so the sync fails at the user check.
        AppPreferences.getInstance().setUserToken("WRONG-0000");
        AppPreferences.getInstance().setUserJson("{\"UserId\":\"7\",\"UserName\":\"Asha Rao\",\"Thumbnail\":[]}");
        startApp();
        navigation.findViewById(R.id.sync_button).performClick();
        runStartedSync(navigation, () -> !AppPreferences.getInstance().isLoggedIn());

        assertEquals("", AppPreferences.getInstance().getUserToken());
        assertEquals("", AppPreferences.getInstance().getLastSyncDate());
        assertEquals(context.getString(R.string.error_sync_profile), ShadowToast.getTextOfLatestToast());
        // The failed sync uploaded nothing under the good code.
        assertTrue(server.getFavorites(CODE).isEmpty());
        // with no sync date to show, the faded status line still comes back for the next status
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        View status = navigation.findViewById(R.id.tvSyncStatus);
        assertTrue(status.getVisibility() == View.VISIBLE && status.getAlpha() == 1f);
    }

    @Test
    public void syncSendsFavoritesAndChecklistsPurgesAnsweredOnesAndDownloadsTheServersOwn() throws Exception {
        installDatabase();
        storeSignedInUser();
        database.addFavorite("11");
        database.addFavorite("14");
        database.addFavorite("15");
        // Favourite 15 is left pending removal, so the sync has one removal to report.
        database.removeFavorite("15");
        long newChecklist = database.insertChecklist(new Checklist(-1, "-1", "L1001", "2024-06-01", "garden"),
                Collections.singletonList(new SightingRecord(0, "11", "", "", 2, "pair", false)));
        // This checklist has server id "502", so deleting it leaves that id queued for the server.
        long deletedChecklist = database.insertChecklist(new Checklist(-1, "502", "L1005", "2023-12-03", ""),
                Collections.singletonList(new SightingRecord(0, "20", "", "", 2, "", false)));
        database.deleteChecklist(deletedChecklist);
        startApp();

        navigation.findViewById(R.id.sync_button).performClick();
        // The last sync date is only set when a sync succeeds, which makes it the end condition
        // here.
        runStartedSync(navigation, () -> !AppPreferences.getInstance().getLastSyncDate().isEmpty());

        // the server holds the favourites and the new checklist, and dropped the deleted one
        assertEquals(Arrays.asList("11", "14"), server.getFavorites(CODE));
        List<String> serverIds = new ArrayList<>();
        JSONArray held = server.getChecklists(CODE);
        for (int i = 0; i < held.length(); i++) {
            serverIds.add(held.getJSONObject(i).getString("CheckListId"));
        }
        // The server ids are the assertion message, so a failure shows what the server actually
        // holds.
        assertTrue(serverIds.toString(), serverIds.contains("501") && serverIds.contains("1001") && !serverIds.contains("502"));
        // the answered favourite and the deleted checklist are purged here; the new one has its server id
        assertTrue(database.getRemovedFavoriteIds().isEmpty());
        assertEquals(Arrays.asList("11", "14"), database.getFavoriteIds());
        assertFalse(database.hasChecklist(deletedChecklist));
        assertTrue(database.hasChecklistServerId("1001"));
        assertTrue(database.hasChecklist(newChecklist));
        // the server's own checklist came down with its records
        assertTrue(database.hasChecklistServerId("501"));
        // Sightings are looked up by local id, so the server id is first mapped through the stored
        // checklists.
        assertEquals(2, database.getSightings(serverIdToLocal("501")).size());

        String lastSync = AppPreferences.getInstance().getLastSyncDate();
        assertFalse(lastSync.isEmpty());
        // After four seconds of main-looper time the status line shows the friendly last-sync
        // text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(context.getString(R.string.label_last_sync, DateUtils.getFriendlyDate(lastSync, navigation)),
                text(R.id.tvSyncStatus));
        assertEquals(View.VISIBLE, navigation.findViewById(R.id.tvSyncStatus).getVisibility());
    }

    /**
     * Finds the local id of the checklist with a given server id, failing the test when none is
     * stored.
     */
    private String serverIdToLocal(String serverId) {
        for (Checklist checklist : database.getChecklists()) {
            if (serverId.equals(checklist.getChecklistId())) return String.valueOf(checklist.getId());
        }
        throw new AssertionError("no checklist " + serverId);
    }

    @Test
    public void queuedSyncsRunInTurnEachKeepingItsServiceAndWakeLockToItsEnd() {
        installDatabase();
        storeSignedInUser();
        // One service instance is created and both commands go to it, so the two syncs queue
        // inside the same service.
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class, new Intent(context, SyncService.class)).create();
        List<String> states = new ArrayList<>();
        List<String> logs = new ArrayList<>();
        List<PowerManager.WakeLock> locks = new ArrayList<>();
        // The receiver catches only broadcasts with this action and the default category; each
        // carries a state and a log line.
        IntentFilter filter = new IntentFilter("com.androizen.BROADCAST");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra("com.androizen.STATE");
                states.add(state);
                logs.add(intent.getStringExtra("com.androizen.LOG"));
                // Until the first sync ends, its service has not stopped.
                if (!states.contains("COMPLETE")) {
                    assertFalse(shadowOf(sync.get()).isStoppedBySelf());
                }
                // A lock is recorded the first time it is seen, so two entries mean each sync took
                // its own wake lock.
                PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
                if (lock != null && !locks.contains(lock)) {
                    locks.add(lock);
                }
            }
        }, filter);
        // Two start commands, with start ids 1 and 2, are issued back to back.
        sync.startCommand(0, 1).startCommand(0, 2);
        // Waits until both syncs have broadcast COMPLETE.
        waitFor(() -> Collections.frequency(states, "COMPLETE") == 2);
        // The second sync started only once the first had ended, each with its own wake lock.
        assertEquals("COMPLETE", states.get(states.lastIndexOf("START") - 1));
        assertEquals(2, locks.size());
        // Each counts its own uploads.
        assertEquals(context.getString(R.string.label_upload_checklists, 2, 2), logs.get(logs.size() - 2));
        // Both wake locks must end up released once the syncs are over.
        waitFor(() -> !locks.get(0).isHeld() && !locks.get(1).isHeld());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measures, on the default 320dp-wide screen
    public void signOutAsksThenClearsTheUser() {
        storeSignedInUser();
        AppPreferences.getInstance().setLastSyncDate("2024-06-01 10:00:00");
        startApp();
        assertEquals(context.getString(R.string.title_sign_out), text(R.id.sign_out_button));
        // Beside "Last synced", the name, the user type and the sign-out button each keep a whole line.
        for (int id : new int[]{R.id.tvContributor, R.id.tvUserType, R.id.sign_out_button}) {
            TextView header = navigation.findViewById(id);
            // One line, and a height of at least one line, means no header text wraps or is cut
            // off.
            assertTrue(header.getLineCount() == 1 && header.getHeight() >= header.getLineHeight());
        }

        navigation.findViewById(R.id.sign_out_button).performClick();
        // Sign out does nothing until its confirmation dialog is accepted with the positive
        // button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(context.getString(android.R.string.dialog_alert_title), shadowOf(dialog).getTitle().toString());
        assertEquals(context.getString(R.string.confirm_sign_out),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Confirming clears the user, token and last sync date, hides the name, and turns the
        // button back into sign in.
        assertNull(AppPreferences.getInstance().getUser());
        assertEquals("", AppPreferences.getInstance().getUserToken());
        assertEquals("", AppPreferences.getInstance().getLastSyncDate());
        assertEquals(context.getString(R.string.title_section0), text(R.id.sign_out_button));
        assertEquals(View.GONE, navigation.findViewById(R.id.tvContributor).getVisibility());
    }
}
