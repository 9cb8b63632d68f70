/*
 * Drives announcements end to end under Robolectric: a job pull through
 * NotificationSyncJobIntentService against a local server, token and message handling in
 * MyFirebaseMessagingService, and the notifications list opened from NavigationActivity. Tests
 * observe the app through three channels: local broadcasts collected in broadcasts, notifications
 * read from the shadow NotificationManager, and the database inherited from AppTestCase. A
 * receiver must be registered with listenFor before the action that broadcasts, and a server
 * started in a test is stopped after it.
 */
package com.dorlenix.birdsinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlenix.birdsinfo.fragments.NotificationListFragment;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.model.Announcement;
import com.dorlenix.birdsinfo.service.MyFirebaseMessagingService;
import com.dorlenix.birdsinfo.service.NotificationSyncJobIntentService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import server.LocalServer;

/**
 * Announcements: the pull from the server, the Firebase token and messages, and the notifications
 * screen.
 */
public class AnnouncementTest extends AppTestCase {
    /**
     * Image address shared by the image tests; each starts the local server and routes the app to
     * it first, and the reuse test appends a query to make it a separate address.
     */
    private static final String IMAGE_URL = "http://www.field-notes.example/photos/announcement-migration.png";

    /**
     * Null unless a test starts one; stopServer skips it then.
     */
    private LocalServer server;
    /**
     * Every intent any listenFor receiver got, in arrival order; tests wait on its size, so it
     * counts all registered actions together.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void listenFor(String action) {
        // LocalBroadcastManager delivers on the main looper, so intents land here only after an
        // idle or a waitFor.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(action));
    }

    private NavigationActivity open(Intent intent) {
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        // The content fragment may be added after setup returns, so wait for it, then idle once
        // more to run what its creation posted.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_navigation) != null);
        idle();
        return activity;
    }

    /** The drawer's count for the notifications row (group "My birding", fifth child); "" when hidden. */
    private static String drawerCount(NavigationActivity activity) {
        ExpandableListView drawer = activity.findViewById(R.id.nav_drawer);
        // Group 1, child 4 are zero-based indexes; a null convertView makes the adapter build a
        // fresh row from its current state.
        View row = drawer.getExpandableListAdapter().getChildView(1, 4, false, null, drawer);
        TextView count = row.findViewById(R.id.recordcount);
        // Returning "" for a hidden count lets tests compare a plain string whether or not the
        // badge shows.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    private List<Notification> notifications() {
        // Reads every notification the shadow recorded, so tests check titles and count without
        // any UI.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Runs the job NavigationActivity enqueued, as the job scheduler would. */
    private void runPull(JobInfo job) throws Exception {
        Intent work = new Intent().setComponent(job.getService());
        // create runs the service's onCreate so it is ready before work is handed in.
        NotificationSyncJobIntentService service = Robolectric.buildService(NotificationSyncJobIntentService.class, work).create().get();
        // onHandleWork is protected, so it is reached by reflection and runs synchronously on the
        // test thread instead of on the service's worker.
        Method onHandleWork = NotificationSyncJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, work);
    }

    private Announcement stored(String title) {
        // First stored announcement with this exact title, or null; callers that chain a getter on
        // a missing one fail with a NullPointerException.
        for (Announcement announcement : database.getAnnouncements()) {
            if (title.equals(announcement.getTitle())) {
                return announcement;
            }
        }
        return null;
    }

    private static RemoteMessage message(String from, String data) {
        // Only two entries: "from" carries the topic the service switches on, "data" a JSON string
        // with the announcement fields.
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        bundle.putString("data", data);
        return new RemoteMessage(bundle);
    }

    @Test
    public void pullStoresNewAnnouncementsOnceNotifiesAndTheCountsFollow() throws Exception {
        server = LocalServer.start(0);
        // The pull reaches this server only once useForApp has routed the app to it.
        server.useForApp();
        listenFor("pushNotification");
        // As in a fresh process: JobIntentService keeps its enqueuers (with their context) in a static map.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        NavigationActivity activity = open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        assertEquals("4", ((TextView) activity.findViewById(R.id.hotlist_hot)).getText().toString());
        // The pending job with id 1000 is the one the enqueue left; runPull hands it to the
        // service by its component.
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(1000);
        assertEquals(NotificationSyncJobIntentService.class.getName(), job.getService().getClassName());

        runPull(job);
        // One pushNotification broadcast marks the end of the pull; idle then lets the badge and
        // drawer refresh.
        waitFor(() -> broadcasts.size() == 1);
        idle();
        // Nine stored after the pull; four of them are new, so the unread count shown rises from 4
        // to 8.
        assertEquals(9, database.countAnnouncements());
        assertNotNull(stored("Flamingos are back at Sewri").getImage());
        // Only the first three new ones notify; the fourth is stored silently.
        assertNotNull(stored("Hornbill nest watch"));
        List<String> titles = new ArrayList<>();
        for (Notification notification : notifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        // Compared as sets because the order notifications are posted in is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("Flamingos are back at Sewri", "Sparrow count this weekend", "New calls added")),
                new HashSet<>(titles));
        assertEquals("8", ((TextView) activity.findViewById(R.id.hotlist_hot)).getText().toString());
        assertEquals("8", drawerCount(activity));

        // Same titles and timestamps again: nothing stored or notified twice, the update still goes out.
        runPull(job);
        waitFor(() -> broadcasts.size() == 2);
        assertEquals(9, database.countAnnouncements());
        // Still the first pull's three, so the second pull posted none.
        assertEquals(3, notifications().size());
    }

    @Test
    public void newTokenIsStoredAndAnnouncedAlsoForAnAdmin() {
        // A user JSON that isAdminUser accepts, to show admins still get the token stored and
        // announced.
        AppPreferences.getInstance().setUserJson("{\"UserId\":\"1\",\"Email\":\"first.admin@birds.example\",\"Thumbnail\":[]}");
        assertTrue(AppPreferences.getInstance().isAdminUser());
        listenFor("registrationComplete");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onNewToken("token-1");
        // idle delivers the registrationComplete broadcast queued by onNewToken.
        idle();
        // The token is kept under regId in the default shared preferences and sent as the token
        // extra.
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(context).getString("regId", null));
        assertEquals("token-1", broadcasts.get(0).getStringExtra("token"));
    }

    @Test
    public void pushedMessageIsStoredAndItsNotificationOpensTheNotificationsScreen() {
        installDatabase();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        // The message field is HTML; the notification shows it as plain text, trimmed below
        // because the conversion can leave trailing whitespace.
        service.onMessageReceived(message("/topics/birds", "{\"title\":\"Owl night walk\",\"message\":\"<p>Join the <b>owl</b> walk.</p>\","
                + "\"timestamp\":\"2024-06-01 20:00:00\",\"url\":\"http://www.field-notes.example/news/owls\"}"));
        Announcement stored = stored("Owl night walk");
        assertEquals("http://www.field-notes.example/news/owls", stored.getWebUrl());
        Notification notification = notifications().get(0);
        assertEquals("Owl night walk", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Join the owl walk.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());

        // The tap intent carries the stored row's id as a string under key, and opening it lands
        // on the notifications list.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(String.valueOf(stored.getId()), tap.getStringExtra("key"));
        NavigationActivity activity = open(tap);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_navigation) instanceof NotificationListFragment);
    }

    @Test
    public void aPushBroadcastIsHandedToTheAppsMessagingService() {
        // Sent with the push receive action to this package only; it must resolve to the app's own
        // messaging service.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("from", "/topics/birds"));
        // The receiver starts the service asynchronously, so wait until a start is recorded.
        waitFor(() -> shadowOf((Application) context).peekNextStartedService() != null);
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(MyFirebaseMessagingService.class.getName(),
                context.getPackageManager().resolveService(started, 0).serviceInfo.name);
    }

    @Test
    public void factTopicMessageShowsARandomFactInsteadOfAnAnnouncement() {
        installDatabase();
        int stored = database.countAnnouncements();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onMessageReceived(message("/topics/bird_facts", "{\"title\":\"Not an announcement\",\"message\":\"text\"}"));
        // Reads the notification posted with id 0; its title comes from a string resource and its
        // text is not empty.
        Notification fact = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(context.getString(R.string.notification_fact_title), fact.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(fact.extras.getCharSequence(Notification.EXTRA_TEXT).toString().isEmpty());
        // The count is unchanged and exactly one notification exists: the fact topic stores
        // nothing.
        assertEquals(stored, database.countAnnouncements());
        assertEquals(1, notifications().size());
    }

    private static boolean bold(TextView view) {
        Typeface typeface = view.getTypeface();
        // && binds tighter than ||: bold when the typeface has the BOLD bit, or when the paint
        // fakes bold.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0 || view.getPaint().isFakeBoldText();
    }

    private static List<View> rows(RecyclerView list) {
        // A 20000 px tall exact size lays out every row, since findViewHolderForAdapterPosition
        // returns null for positions not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static List<String> titles(RecyclerView list, boolean boldOnly) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) {
            TextView title = row.findViewById(R.id.text1);
            // With boldOnly, rows whose title is not bold, which the list uses for read ones, are
            // skipped.
            if (!boldOnly || bold(title)) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void notificationsScreenListsNewestFirstMarksUnreadAndATapReadsOpensAndShares() {
        installDatabase();
        // Inserted with no web link and a timestamp newer than the bundled ones, so it is listed
        // first and opens nothing.
        database.insertAnnouncement(new Announcement(-1, "Heron colony", "Nests counted.", "2024-06-02 07:00:00", null, "", "birds", "news", false));
        NavigationActivity activity = open(new Intent(context, NavigationActivity.class).putExtra("drawerTag", 5));
        RecyclerView list = activity.findViewById(R.id.item_list);

        String spring = "Spring Migration Update";
        String sonGhanta = "Son Ghanta - A rare spectacle within Western Ghats";
        String pangolin = "Pangolin - World's most trafficked animal!";
        assertEquals(Arrays.asList("Heron colony", spring, "Welcome to the field guide", sonGhanta, "Mystical Pench", pangolin),
                titles(list, false));
        assertEquals(Arrays.asList("Heron colony", spring, sonGhanta, "Mystical Pench", pangolin), titles(list, true));

        // No web link: marked read, the count follows, nothing opens.
        rows(list).get(0).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(4, database.getNewHotlistCount());
        assertEquals("4", drawerCount(activity));
        assertEquals(Arrays.asList(spring, sonGhanta, "Mystical Pench", pangolin), titles(list, true));

        // With a web link it opens in the browser.
        rows(list).get(2).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.field-notes.example/about", view.getDataString());

        rows(list).get(1).findViewById(R.id.shareLink).performClick();
        // Sharing starts a chooser, so the share intent is the chooser's EXTRA_INTENT; its text is
        // the title, a newline and the message.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(spring + "\nWaders are arriving at the coast."));
    }

    @Test
    public void downloadedImageIsKeptWithItsAnnouncement() throws Exception {
        installDatabase();
        server = LocalServer.start(0);
        server.useForApp();
        database.insertAnnouncement(new Announcement(-1, "Heron colony", "Nests counted.", "2024-06-02 07:00:00", "", IMAGE_URL, "birds", "news", false));
        NavigationActivity activity = open(new Intent(context, NavigationActivity.class).putExtra("drawerTag", 5));
        // Laying the rows out binds the Heron row, which starts its image download.
        rows((RecyclerView) activity.findViewById(R.id.item_list));

        // Passes once the downloaded image has been written back to the stored row.
        waitFor(() -> stored("Heron colony").getImage() != null);
    }

    @Test
    public void anImageArrivingAfterItsRowWasReusedIsKeptWithItsOwnAnnouncement() throws Exception {
        installDatabase();
        server = LocalServer.start(0);
        server.useForApp();
        database.insertAnnouncement(new Announcement(-1, "Heron colony", "Nests counted.", "2024-06-02 07:00:00", "",
                IMAGE_URL + "?scrolled", "birds", "news", false));
        // The server answers once the list has scrolled on: its handler waits on the server's lock.
        synchronized (server) {
            RecyclerView list = open(new Intent(context, NavigationActivity.class).putExtra("drawerTag", 5)).findViewById(R.id.item_list);
            // Only 300 px tall, so few rows fit and the scroll below recycles the Heron row's
            // holder while its download is held.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 300);
            RecyclerView.ViewHolder heronRow = list.findViewHolderForAdapterPosition(0);
            list.scrollBy(0, 100000);
            // The same holder now shows a later position, so when the server answers after the
            // lock is released the image has to reach Heron colony, not whatever the holder now
            // shows.
            assertTrue(heronRow.getAdapterPosition() > 0);
        }
        waitFor(() -> stored("Heron colony").getImage() != null);
    }
}
