/*
 * Reloads the local record database when the count from AdRequestFactory exceeds the one AdCounter
 * has stored, doing the work in an AsyncTask and reporting through a Callback. checkForUpdate
 * either starts a single UpdateTask or reports finished at once. The task's onPostExecute or
 * onCancelled clears the shared updateTask field so that a later check can run.
 */
package com.dorlenix.birdsinfo.database;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dorlenix.birdsinfo.MainApplication;
import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.helpers.AppPreferences;

import common.base.app.util.AdCounter;
import common.base.app.util.AdRequestFactory;

public class DatabaseUpdater {

  public interface Callback {

    void onUpdateStarted(String message);

    void onUpdateFinished();
  }

  private static Callback noOpCallback = new Callback() {
    @Override
    public void onUpdateStarted(String message) {
    }

    @Override
    public void onUpdateFinished() {
    }
  };

  private Context context;
  private UpdateTask updateTask = null;
  private Callback callback = noOpCallback;

  public DatabaseUpdater(Callback callback) {
    this.context = MainApplication.getAppContext();
    this.callback = callback;
  }

  public void checkForUpdate() {
    // A task is still running, so this call returns with no second task and no callback.
    if (updateTask != null) {
      return;
    }

    int newVersion = AdRequestFactory.getCount(context);

    // A count equal to or below the stored one, such as 5 against 5, finishes without loading.
    if (newVersion > AdCounter.getInstance().getStoredCount()) {
      // Send status back
      callback.onUpdateStarted(context.getString(R.string.updating_db));

      // Load new DB
      updateTask = new UpdateTask();
      updateTask.execute(newVersion);

    } else {
      callback.onUpdateFinished();
    }
  }

  private class UpdateTask extends AsyncTask<Integer, Void, Boolean> {
    private Integer version;

    @Override
    protected Boolean doInBackground(Integer... params) {
      boolean success = false;
      version = params[0];
      try {
        // The steps run in this order; an exception in any one skips the rest and leaves success
        // false.
        RecordDatabase database = RecordDatabase.getInstance(context);
        database.copyDatabase();
        database.removeDuplicateAnnouncements();
        database.clearStore();
        success = true;
      } catch (Exception ex) {
        Log.e("DatabaseUpdater", "DB load failed", ex);
      }
      return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      updateTask = null;
      if (result) {
        AppPreferences.getInstance().clearCounts();
        // The stored version advances only on success, so a failed load is tried again on the next
        // check. Both outcomes end with onUpdateFinished.
        AdCounter.getInstance().setStoredCount(version);
        callback.onUpdateFinished();
      } else {
        Toast.makeText(context, context.getString(R.string.app_name) + " DB Load Failed",
            Toast.LENGTH_SHORT).show();
        callback.onUpdateFinished();
      }
    }

    @Override
    protected void onCancelled() {
      // Clearing the field lets a later checkForUpdate start a new task; no callback runs here.
      updateTask = null;
    }
  }
}
