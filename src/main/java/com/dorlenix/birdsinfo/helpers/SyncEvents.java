/*
 * Shared sync state and result enums, plus a running check that combines in-process marks with the
 * system's running service list.
 */
package com.dorlenix.birdsinfo.helpers;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sync states and results sent by StatusBroadcaster, and whether a service's work is running.
 */
public class SyncEvents {
    /**
     * Services whose work runs in a chain of HTTP tasks, as SyncService's sync does. Marked by
     * StatusBroadcaster from START until COMPLETE.
     */
    private static final Set<String> runningServices = Collections.synchronizedSet(new HashSet<String>());

    public enum SyncState {
        START, IN_PROGRESS, COMPLETE
    }

    public enum SyncStatus {
        SUCCESS, FAILURE, CANCELLED
    }

    /**
     * Marks are keyed by class name; marking twice, or unmarking an unmarked class, changes
     * nothing.
     */
    public static void setServiceRunning(Class<?> serviceClass, boolean running) {
        if (running) {
            runningServices.add(serviceClass.getName());
        } else {
            runningServices.remove(serviceClass.getName());
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // Marks are checked first, so a marked class counts as running whatever ActivityManager
        // reports.
        if (runningServices.contains(serviceClass.getName())) {
            return true;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Falls back to matching the class name against ActivityManager's running services; on
        // recent Android versions that list only covers the app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
