/*
 * Runs a full sync with the server for each start intent as a chain of HTTP steps: an optional
 * login, then removing favorites, setting favorites in batches of 25, deleting locally removed
 * checklists, downloading server checklists, and uploading local checklists one POST at a time.
 * Each step's onPostExecute starts the next one, and the last step, a failure or a cancellation
 * broadcasts COMPLETE. onHandleIntent starts the chain and then blocks on a latch that the
 * overridden broadcaster counts down on COMPLETE, holding a partial wake lock until then. All
 * steps share the task fields, the upload counters, the database and the broadcaster.
 */
package com.dorlenix.birdsinfo.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.dorlenix.birdsinfo.R;
import com.dorlenix.birdsinfo.database.RecordDatabase;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.helpers.DateUtils;
import com.dorlenix.birdsinfo.helpers.SyncEvents;
import com.dorlenix.birdsinfo.model.Checklist;
import com.dorlenix.birdsinfo.model.SightingRecord;
import com.dorlenix.birdsinfo.model.UserProfile;

import common.base.app.http.HttpPostTask;
import common.base.app.http.HttpResult;
import common.base.app.http.HttpTask;
import common.base.app.util.AdRequestFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends IntentService {
    private RecordDatabase database;
    private StatusBroadcaster broadcaster;
    /**
     * Each task field holds the step in flight and is set back to null first thing in that task's
     * onPostExecute or onCancelled.
     */
    private LoginTask loginTask = null;
    private FavoritesSetTask favoritesSetTask = null;
    private FavoritesDeleteTask favoritesDeleteTask = null;
    private ChecklistDeleteTask checklistDeleteTask = null;
    private ChecklistDownloadTask checklistDownloadTask = null;
    private ChecklistUploadTask checklistUploadTask = null;

    private PowerManager.WakeLock wakeLock;
    /**
     * Counted down when the sync sends COMPLETE, so onHandleIntent returns only once its chain ends.
     */
    private CountDownLatch syncEnded;
    /**
     * Progress counters for the upload step: uploadTotal is set from the checklist count, and
     * uploadDone is incremented before each upload, so it reads 1 for the first.
     */
    private int uploadTotal = 0, uploadDone = 0;

    public SyncService() {
        super("SyncService");
    }

    /**
     * Verifies the stored user token; on success LoginTask moves on to the favorites step, and on
     * failure it ends the sync.
     */
    private void startLogin(Context context) {
        broadcaster.sendProgress(getString(R.string.label_verifying_user));
        loginTask = new LoginTask(context, AppPreferences.getInstance().getUserToken());
        loginTask.sendRequest();
    }

    /**
     * Last step of a successful chain: it stamps the last sync date in local time as yyyy-MM-dd
     * HH:mm:ss, then sends COMPLETE with SUCCESS, which also frees onHandleIntent through the
     * latch.
     */
    private void finishSync() {
        String date = DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        AppPreferences.getInstance().setLastSyncDate(date);
        broadcaster.sendStatus(SyncEvents.SyncState.COMPLETE, SyncEvents.SyncStatus.SUCCESS);
    }

    /**
     * Sends every current favorite id to the server. For example, 60 ids give batches of 25, 25
     * and 10, which FavoritesSetTask sends as three requests in order.
     */
    private void startFavoritesSet(Context context) {
        List<String> favoriteIds = database.getFavoriteIds();
        // Favorites are sent in batches of 25 per request
        List<List<String>> partitions = AdRequestFactory.partition(favoriteIds, 25);
        favoritesSetTask = new FavoritesSetTask(context, partitions);
        favoritesSetTask.sendRequest();
    }

    /**
     * Loads each local checklist with its sightings; when there are none, the sync ends
     * successfully here without any upload request.
     */
    private void startChecklistUpload(Context context) {
        broadcaster.sendProgress(getString(R.string.label_fetch_checklists));
        List<Pair<Checklist, List<SightingRecord>>> checklists = database.getChecklistsWithSightings();
        if (!checklists.isEmpty()) {
            uploadTotal = checklists.size();
            uploadDone = 0;
            checklistUploadTask = new ChecklistUploadTask(context, checklists);
            checklistUploadTask.uploadNext();
        } else {
            finishSync();
        }
    }

    /**
     * Builds the app identification JSON (name, version code and version name) that the checklist
     * requests carry. A JSONException is swallowed, so a partly filled object can be returned as
     * text.
     */
    private String buildParameters() {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("AppName", "birds");
            params.accumulate("VersionCode", AdRequestFactory.getVersionCode(this));
            params.accumulate("VersionName", AdRequestFactory.getVersionName(this));
        } catch (JSONException ignored) {
        }
        return params.toString();
    }

    private void startChecklistDownload(Context context) {
        broadcaster.sendProgress(getString(R.string.label_download_checklists));
        checklistDownloadTask = new ChecklistDownloadTask(context);
        checklistDownloadTask.sendRequest();
    }

    /**
     * Purges the checklists marked as deleted from the local database. It is called either after a
     * successful server delete or when none of them ever reached the server.
     */
    private void clearDeletedIds() {
        List<String> deletedChecklistIds = database.getDeletedChecklistIds();
        database.purgeDeletedChecklists(deletedChecklistIds);
    }

    /**
     * Asks the server to delete checklists removed locally. When no server ids remain, the request
     * is skipped and the chain goes straight to purging and downloading, which ChecklistDeleteTask
     * otherwise does after its response.
     */
    private void startChecklistDelete(Context context) {
        broadcaster.sendProgress(getString(R.string.label_delete_checklists));
        List<String> deletedServerIds = database.getDeletedChecklistServerIds();
        // "-1" marks checklists that never reached the server
        deletedServerIds.removeAll(Collections.singleton("-1"));
        if (!deletedServerIds.isEmpty()) {
            checklistDeleteTask = new ChecklistDeleteTask(context, deletedServerIds);
            checklistDeleteTask.sendRequest();
        } else {
            clearDeletedIds();
            startChecklistDownload(context);
        }
    }

    /**
     * First step after login, or the first step when login is skipped: it sends the favorites the
     * user removed, even when that list is empty.
     */
    private void startFavoritesSync(Context context) {
        broadcaster.sendProgress(getString(R.string.label_sync_favorites));
        List<String> removedFavoriteIds = database.getRemovedFavoriteIds();
        favoritesDeleteTask = new FavoritesDeleteTask(context, removedFavoriteIds);
        favoritesDeleteTask.sendRequest();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once the service has its context: LocalBroadcastManager needs the application context.
        broadcaster = new StatusBroadcaster(this) {
            @Override
            public void sendStatusWithLog(SyncEvents.SyncState state, SyncEvents.SyncStatus status, String logMessage) {
                super.sendStatusWithLog(state, status, logMessage);
                // Counting down only on COMPLETE ties the latch to the end of the chain: success
                // in finishSync, or any FAILURE or CANCELLED path in the tasks.
                if (state == SyncEvents.SyncState.COMPLETE) syncEnded.countDown();
            }
        };
    }

    @Override
    public void onDestroy() {
        // onHandleIntent normally releases the lock already, and releasing a reference-counted
        // wake lock that is not held throws, hence the check.
        if (wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Sent before anything else so listeners see onSyncStarted ahead of any progress.
        broadcaster.sendState(SyncEvents.SyncState.START);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is acquired here with
        // no timeout and released once this intent's sync has ended.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "birds:keepAlive");
        wakeLock.acquire();
        // A new latch for each intent, since a latch that has been counted down cannot be reset.
        syncEnded = new CountDownLatch(1);

        // Without the perform_user_check extra, the login step is skipped and the chain starts
        // with favorites.
        boolean performLogin = intent.getBooleanExtra("perform_user_check", false);
        // Preferences must be initialised before the first step reads the user token from them.
        AppPreferences.init(this);
        database = RecordDatabase.getInstance(this);

        if (performLogin) {
            startLogin(this);
        } else {
            startFavoritesSync(this);
        }
        // The chain runs on in its HTTP tasks' callbacks: the service and its wake lock stay until
        // it ends.
        try {
            syncEnded.await();
        } catch (InterruptedException ignored) {
        }
        // If the wait is interrupted, the lock is released and the method returns even though the
        // chain may still be running.
        wakeLock.release();
    }

    /**
     * On success, saves the response's user data as JSON text before the favorites step begins; on
     * failure, wipes the stored user data and ends the sync with FAILURE and the log text
     * AuthFailed.
     */
    private class LoginTask extends HttpTask<UserProfile> {
        private String userCode;

        LoginTask(Context context, String code) {
            super(context);
            userCode = code;
        }

        public void sendRequest() {
            String urlFormat = "https://%s/synch.svc/User/Login/?code=%s";
            String host = "sync-host.example";
            // The user code is URL-encoded because it goes into the query string.
            String url = String.format(urlFormat, host, AdRequestFactory.urlEncode(userCode));
            execute(url);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            loginTask = null;
            AppPreferences.init(context);
            if (result.isSuccess()) {
                AppPreferences.getInstance().setUserJson(result.getData().toString());
                startFavoritesSync(context);
            } else {
                AppPreferences.getInstance().clearUserData();
                broadcaster.sendStatusWithLog(SyncEvents.SyncState.COMPLETE, SyncEvents.SyncStatus.FAILURE, "AuthFailed");
            }
        }

        /**
         * Cancelling any step ends the sync with CANCELLED, which also frees the waiting
         * onHandleIntent.
         */
        @Override
        protected void onCancelled() {
            loginTask = null;
            broadcaster.sendStatus(SyncEvents.SyncState.COMPLETE, SyncEvents.SyncStatus.CANCELLED);
        }
    }

    private class FavoritesDeleteTask extends HttpTask<String> {
        private List<String> favoriteCodes;

        FavoritesDeleteTask(Context context, List<String> codes) {
            super(context);
            favoriteCodes = codes;
        }

        public void sendRequest() {
            // An empty list is sent as the single value 0, so the favorites parameter is never
            // empty.
            String favoritesString = "0";
            if (!favoriteCodes.isEmpty()) favoritesString = TextUtils.join(",", favoriteCodes);
            String urlFormat = "https://%s/synch.svc/User/Favorites/Delete/?code=%s&favorites=%s";
            String host = "sync-host.example";
            String code = AdRequestFactory.urlEncode(AppPreferences.getInstance().getUserToken());
            String url = String.format(urlFormat, host, code, favoritesString);
            execute(url);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            // The result is not checked: the chain goes on to the set step whether or not the
            // removal succeeded.
            favoritesDeleteTask = null;
            startFavoritesSet(context);
        }

        @Override
        protected void onCancelled() {
            favoritesDeleteTask = null;
            broadcaster.sendStatus(SyncEvents.SyncState.COMPLETE, SyncEvents.SyncStatus.CANCELLED);
        }
    }

    /**
     * Sends one batch per request from a list shared by all chained instances. sendRequest removes
     * the batch it sends, so an empty list in onPostExecute means the last batch has been
     * answered.
     */
    private class FavoritesSetTask extends HttpTask<List<String>> {
        private List<List<String>> pendingBatches;

        FavoritesSetTask(Context context, List<List<String>> batches) {
            super(context);
            pendingBatches = batches;
        }

        public void sendRequest() {
            // With no batches left, the request is still sent, with an empty favorites value.
            String favoritesString = "";
            if (!pendingBatches.isEmpty()) {
                List<String> next = pendingBatches.remove(0);
                favoritesString = TextUtils.join(",", next);
            }
            String urlFormat = "https://%s/synch.svc/User/Favorites/Set/?code=%s&favorites=%s";
            String host = "sync-host.example";
            String code = AdRequestFactory.urlEncode(AppPreferences.getInstance().getUserToken());
            String url = String.format(urlFormat, host, code, favoritesString);
            execute(url);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            favoritesSetTask = null;
            if (result.isSuccess()) {
                if (pendingBatches.isEmpty()) {
                    // Only the final batch's response is read; its array of ids goes to
                    // deleteRemovedFavorites before the chain moves on to checklist deletion.
                    List<String> deleted = parseIds(result.getData());
                    database.deleteRemovedFavorites(deleted);
                    startChecklistDelete(context);
                } else {
                    // A fresh task object for each batch, handed the same shrinking list.
                    favoritesSetTask = new FavoritesSetTask(context, pendingBatches);
                    favoritesSetTask.sendRequest();
                }
            } else {
                // A failed batch ends the whole sync with FAILURE, and the batches still pending
                // are not sent.
                broadcaster.sendStatus(SyncEvents.SyncState.COMPLETE, SyncEvents.SyncStatus.FAILURE);
            }
        }

        /**
         * Reads the response as a JSON array of ids; a null array gives an empty list, and
         * optString turns each element into text whatever its type.
         */
        protected List<String> parseIds(Object data) {
            List<String> idList = new ArrayList<>();
            JSONArray array = (JSONArray) data;
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    idList.add(array.optString(i));
                }
            }
            return idList;
        }

        @Override
        protected void onCancelled() {
            favoritesSetTask = null;
            broadcaster.sendStatus(SyncEvents.SyncState.COMPLETE, SyncEvents.SyncStatus.CANCELLED);
        }
    }

    private class ChecklistDeleteTask extends HttpTask<String> {
        private List<String> pendingIds;

        ChecklistDeleteTask(Context context, List<String> ids) {
            super(context);
            pendingIds = ids;
        }

        public void sendRequest() {
            String idString = "";
            // All ids go in one request as a comma-joined list.
            if (!pendingIds.isEmpty()) idString = TextUtils.join(",", pendingIds);
            String code = AdRequestFactory.urlEncode(AppPreferences.getInstance().getUserToken());
            String parameters = AdRequestFactory.urlEncode(buildParameters());
            String urlFormat = "https://%s/ChecklistREST.svc/Checklist/Delete/?checklistidlist=%s&code=%s&parameters=%s";
            String host = "checklist-host.example";
            String url = String.format(urlFormat, host, idString, code, parameters);
            execute(url);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            checklistDeleteTask = null;
            // The local purge happens only on success, so on failure the checklists stay marked in
            // the database; the chain moves on to the download either way.
            if (result.isSuccess()) {
                clearDeletedIds();
            }
            startChecklistDownload(context);
        }

        @Override
        protected void onCancelled() {
            checklistDeleteTask = null;
            broadcaster.sendStatus(SyncEvents.SyncState.COMPLETE, SyncEvents.SyncStatus.CANCELLED);
        }
    }

    /**
     * Fetches the user's checklists from the server and inserts those not yet present locally,
     * then starts the upload step; a failed request ends the sync with FAILURE.
     */
    private class ChecklistDownloadTask extends HttpTask<List<Pair<Checklist, List<SightingRecord>>>> {
        ChecklistDownloadTask(Context context) {
            super(context);
        }

        public void sendRequest() {
            String urlFormat = "https://%s/ChecklistREST.svc/Checklist/Get/?code=%s&parameters=%s";
            String host = "checklist-host.example";
            String code = AdRequestFactory.urlEncode(AppPreferences.getInstance().getUserToken());
            String parameters = AdRequestFactory.urlEncode(buildParameters());
            String url = String.format(urlFormat, host, code, parameters);
            execute(url);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            checklistDownloadTask = null;
            if (result.isSuccess()) {
                List<Pair<Checklist, List<SightingRecord>>> pairs = parseChecklistDownload(result.getData());
                if (!pairs.isEmpty()) {
                    for (Pair<Checklist, List<SightingRecord>> item : pairs) {
                        Checklist checklist = item.first;
                        // Checklists whose server id is already stored locally are skipped, so a
                        // later sync does not insert them again.
                        if (!database.hasChecklistServerId(checklist.getChecklistId()))
                            database.insertChecklist(checklist, item.second);
                    }
                }
                startChecklistUpload(context);
            } else {
                broadcaster.sendStatus(SyncEvents.SyncState.COMPLETE, SyncEvents.SyncStatus.FAILURE);
            }
        }

        /**
         * Expects a JSON array of checklist objects, each with a Records array of sighting
         * objects. A null array yields an empty list, but an element that is not an object, or one
         * without Records, makes the next call throw a NullPointerException.
         */
        protected List<Pair<Checklist, List<SightingRecord>>> parseChecklistDownload(Object data) {
            List<Pair<Checklist, List<SightingRecord>>> result = new ArrayList<>();
            JSONArray array = (JSONArray) data;
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject checklistJson = array.optJSONObject(i);
                    JSONArray recordsArray = checklistJson.optJSONArray("Records");
                    Checklist checklist = new Checklist(checklistJson);
                    List<SightingRecord> recordList = new ArrayList<>();
                    for (int j = 0; j < recordsArray.length(); j++) {
                        JSONObject recordJson = recordsArray.optJSONObject(j);
                        recordList.add(new SightingRecord(recordJson));
                    }
                    result.add(new Pair<>(checklist, recordList));
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            checklistDownloadTask = null;
            broadcaster.sendStatus(SyncEvents.SyncState.COMPLETE, SyncEvents.SyncStatus.CANCELLED);
        }
    }

    /**
     * Uploads one checklist per POST. Instances chained in onPostExecute share and consume the
     * same list. localChecklistId keeps the local id of the checklist in flight so the response
     * can be tied back to it.
     */
    private class ChecklistUploadTask extends HttpPostTask<List<Pair<Checklist, List<SightingRecord>>>> {
        private List<Pair<Checklist, List<SightingRecord>>> pendingChecklists;
        private long localChecklistId;

        public ChecklistUploadTask(Context context, List<Pair<Checklist, List<SightingRecord>>> checklists) {
            super(context);
            pendingChecklists = checklists;
        }

        /**
         * Serialises one checklist and its sightings under the server's field names. The checklist
         * id and every record id must be decimal integers: Integer.parseInt throws
         * NumberFormatException, which the JSONException catch does not handle, so it passes up to
         * uploadNext.
         */
        private String buildChecklistJson(Pair<Checklist, List<SightingRecord>> checklistListPair) {
            JSONObject json = new JSONObject();
            try {
                Checklist checklist = checklistListPair.first;
                json.accumulate("CheckListId", Integer.parseInt(checklist.getChecklistId()));
                json.accumulate("HotspotCode", checklist.getLocation().getHotspotCode());
                json.accumulate("IsUserHotspot", false);
                // Drop "anyType{}" placeholders left in empty comments
                String cleanComment = checklist.getComments().replaceAll("anyType\\{\\}", "");
                json.accumulate("Comments", cleanComment);
                json.accumulate("ObservationDate", checklist.getDate());
                json.accumulate("Source", "Mobile");
                JSONArray recordsArray = new JSONArray();
                for (SightingRecord record : checklistListPair.second) {
                    JSONObject recordJson = new JSONObject();
                    recordJson.accumulate("RecordId", Integer.parseInt(record.getRecordId()));
                    recordJson.accumulate("RecordType", "birds");
                    recordJson.accumulate("TotalCount", record.getCount());
                    String cleanRecordComment = record.getNote().replaceAll("anyType\\{\\}", "");
                    recordJson.accumulate("Comments", cleanRecordComment);
                    recordsArray.put(recordJson);
                }
                json.accumulate("Records", recordsArray);
            } catch (JSONException ignored) {
            }
            return json.toString();
        }

        public void uploadNext() {
            uploadDone++;
            // Progress reports the position before the request is sent: with 3 checklists, the
            // messages carry 1 and 3, then 2 and 3, then 3 and 3.
            broadcaster.sendProgress(getString(R.string.label_upload_checklists, uploadDone, uploadTotal));

            AppPreferences.getInstance().getUserToken();
            // Removing the head of the shared list is what advances the chain; onPostExecute then
            // decides from the list's emptiness whether another upload follows.
            Pair<Checklist, List<SightingRecord>> next = pendingChecklists.remove(0);
            localChecklistId = next.first.getId();

            JSONObject requestBody = new JSONObject();
            try {
                // The checklist and the parameters go in as JSON text strings, not as nested
                // objects. If buildChecklistJson throws, the exception is caught below before any
                // key is added, and an empty object is posted.
                requestBody.accumulate("checklist", buildChecklistJson(next));
                requestBody.accumulate("code", AppPreferences.getInstance().getUserToken());
                requestBody.accumulate("parameters", buildParameters());
            } catch (Exception e) {
            }
            setRequestBody(requestBody);

            execute(String.format("https://%s/ChecklistREST.svc/Checklist/Set/", "checklist-host.example"));
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            checklistUploadTask = null;
            if (result.isSuccess()) {
                List<Pair<Checklist, List<SightingRecord>>> uploaded = parseUploadResponse(result.getData());
                if (!uploaded.isEmpty()) {
                    for (Pair<Checklist, List<SightingRecord>> item : uploaded) {
                        // Each entry in the response has its server checklist id stored against
                        // the local id of the checklist just sent.
                        database.storeChecklistServerId(localChecklistId, item.first.getChecklistId());
                    }
                }
                if (pendingChecklists.isEmpty()) {
                    finishSync();
                } else {
                    checklistUploadTask = new ChecklistUploadTask(context, pendingChecklists);
                    checklistUploadTask.uploadNext();
                }
            } else {
                // A failed upload ends the sync with FAILURE, and the checklists after it in the
                // list are not sent in this run.
                Log.e("SyncService", "UploadChecklist Failed");
                broadcaster.sendStatus(SyncEvents.SyncState.COMPLETE, SyncEvents.SyncStatus.FAILURE);
            }
        }

        /**
         * Only the checklist part of each response element is parsed; the sighting list stays
         * empty because only the server id is used afterwards.
         */
        protected List<Pair<Checklist, List<SightingRecord>>> parseUploadResponse(Object data) {
            List<Pair<Checklist, List<SightingRecord>>> result = new ArrayList<>();
            JSONArray array = (JSONArray) data;
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject checklistJson = array.optJSONObject(i);
                    Checklist checklist = new Checklist(checklistJson);
                    List<SightingRecord> recordList = new ArrayList<>();
                    result.add(new Pair<>(checklist, recordList));
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            checklistUploadTask = null;
            broadcaster.sendStatus(SyncEvents.SyncState.COMPLETE, SyncEvents.SyncStatus.CANCELLED);
        }
    }

}
