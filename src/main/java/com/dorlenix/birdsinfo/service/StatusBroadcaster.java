/*
 * Sends sync status as local broadcasts inside the app's process, and records in SyncEvents
 * whether the sending context's work is running. Both sendState and sendStatus pass through to
 * sendStatusWithLog, which tags the intent with the state name and, when given, a status name and
 * log text. sendProgress builds its own IN_PROGRESS intent and leaves the running flag untouched.
 */
package com.dorlenix.birdsinfo.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorlenix.birdsinfo.helpers.SyncEvents;

public class StatusBroadcaster {
    private LocalBroadcastManager manager;
    private Class<?> serviceClass;

    public StatusBroadcaster(Context context) {
        manager = LocalBroadcastManager.getInstance(context);
        // The runtime class of the given context is the key for the running flag; a service that
        // passes itself, as SyncService does, is keyed by its own class.
        serviceClass = context.getClass();
    }

    public void sendState(SyncEvents.SyncState state) {
        sendStatus(state, null);
    }

    public void sendStatus(SyncEvents.SyncState state, SyncEvents.SyncStatus status) {
        sendStatusWithLog(state, status, null);
    }

    public void sendStatusWithLog(SyncEvents.SyncState state, SyncEvents.SyncStatus status, String logMessage) {
        // The sender's work counts as running from START until COMPLETE.
        SyncEvents.setServiceRunning(serviceClass, state != SyncEvents.SyncState.COMPLETE);
        Intent intent = new Intent();
        intent.setAction("com.androizen.BROADCAST");
        intent.putExtra("com.androizen.STATE", state.name());
        if (status != null) intent.putExtra("com.androizen.STATUS", status.name());
        // Null or empty log text is left out, so the receiver reads null for that extra.
        if (!TextUtils.isEmpty(logMessage)) intent.putExtra("com.androizen.LOG", logMessage);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        manager.sendBroadcast(intent);
    }

    public void sendProgress(String message) {
        Intent intent = new Intent();
        intent.setAction("com.androizen.BROADCAST");
        intent.putExtra("com.androizen.STATE", SyncEvents.SyncState.IN_PROGRESS.name());
        intent.putExtra("com.androizen.LOG", message);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        manager.sendBroadcast(intent);
    }
}
