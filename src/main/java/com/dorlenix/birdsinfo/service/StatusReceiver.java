/*
 * Turns the broadcasts built by StatusBroadcaster back into Listener calls. The state extra picks
 * onSyncStarted for START, onProgress for IN_PROGRESS, and onFinished for any other state. Until
 * setListener is called, a no-op listener absorbs the events.
 */
package com.dorlenix.birdsinfo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorlenix.birdsinfo.helpers.SyncEvents;

public class StatusReceiver extends BroadcastReceiver {
    private Listener listener;
    private Listener noOpListener = new Listener() {
        @Override
        public void onSyncStarted() {

        }

        @Override
        public void onFinished(SyncEvents.SyncStatus status, String message) {

        }

        @Override
        public void onProgress(String message) {

        }
    };

    public StatusReceiver() {
        listener = noOpListener;
    }

    public void setListener(Listener newListener) {
        listener = newListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String stateText = intent.getStringExtra("com.androizen.STATE");
        // Enum.valueOf throws on a missing or unknown state name, so every broadcast handled here
        // needs a valid state extra.
        SyncEvents.SyncState state = SyncEvents.SyncState.valueOf(stateText);

        if (state == SyncEvents.SyncState.START) {
            listener.onSyncStarted();
        } else if (state == SyncEvents.SyncState.IN_PROGRESS) {
            String logValue = intent.getStringExtra("com.androizen.LOG");
            listener.onProgress(logValue);
        } else {
            String logValue = intent.getStringExtra("com.androizen.LOG");
            String statusText = intent.getStringExtra("com.androizen.STATUS");
            // Finishing states must carry a status name: a COMPLETE sent through sendState has no
            // status extra, and valueOf then throws on the null name.
            SyncEvents.SyncStatus status = SyncEvents.SyncStatus.valueOf(statusText);
            listener.onFinished(status, logValue);
        }
    }

    public interface Listener {
        void onSyncStarted();

        void onProgress(String message);

        void onFinished(SyncEvents.SyncStatus result, String message);
    }
}
