/*
 * Gives every test a fresh application and rebinds the app's singletons to it before the test body
 * runs. The database singleton is cleared, Firebase is started as the manifest provider would
 * start it, and preferences and database are taken from the new context. Subclasses use waitFor to
 * let background work finish and idle to run pending main-thread tasks.
 */
package com.dorlenix.birdsinfo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorlenix.birdsinfo.database.DatabaseUpdater;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Base of the tests: each test gets a fresh application, so the app's singletons are reset onto it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Context context;
    protected RecordDatabase database;

    @Before
    public void resetApp() throws Exception {
        Field instance = RecordDatabase.class.getDeclaredField("instance");
        // Cleared by reflection; otherwise getInstance would return the database bound to an
        // earlier test's application.
        instance.setAccessible(true);
        instance.set(null, null);
        // No test reaches another machine: requests not sent to the local server fail on 127.0.0.1.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
        context = RuntimeEnvironment.getApplication();
        // Android starts the manifest's FirebaseInitProvider with the app; Robolectric leaves it to the test.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.dorlenix.birdsinfo.firebaseinitprovider");
        AppPreferences.init(context);
        // Taken last, after the singleton was cleared, so it belongs to this test's context.
        database = RecordDatabase.getInstance(context);
    }

    /** Installs the bundled database as the app does on its first start. */
    protected void installDatabase() {
        // A one-element array because the callback can't assign a captured local.
        final boolean[] finished = {false};
        new DatabaseUpdater(new DatabaseUpdater.Callback() {
            @Override
            public void onUpdateStarted(String message) {
            }

            @Override
            public void onUpdateFinished() {
                finished[0] = true;
            }
        }).checkForUpdate();
        // The update may finish on another thread or through posted callbacks, so the flag is
        // polled with the looper running.
        waitFor(() -> finished[0]);
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    protected static void waitFor(Callable<Boolean> condition) {
        // Ten-second deadline measured by the wall clock, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                // Each pass runs what the main looper has due, then sleeps 10 ms so other threads
                // get time to post more.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            // The timeout passes through unwrapped; any other exception from the condition becomes
            // an AssertionError with it as the cause.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        // Runs only tasks already due; it doesn't wait for background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
