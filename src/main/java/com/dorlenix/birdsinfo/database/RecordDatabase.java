package com.dorlenix.birdsinfo.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.dorlenix.birdsinfo.filter.BillShape;
import com.dorlenix.birdsinfo.filter.BirdColor;
import com.dorlenix.birdsinfo.filter.BirdSize;
import com.dorlenix.birdsinfo.filter.ConservationStatus;
import com.dorlenix.birdsinfo.filter.Language;
import com.dorlenix.birdsinfo.helpers.AppPreferences;
import com.dorlenix.birdsinfo.model.Announcement;
import com.dorlenix.birdsinfo.model.BirdQuery;
import com.dorlenix.birdsinfo.model.BirdRecord;
import com.dorlenix.birdsinfo.model.Call;
import com.dorlenix.birdsinfo.model.Category;
import com.dorlenix.birdsinfo.model.Checklist;
import com.dorlenix.birdsinfo.model.Credit;
import com.dorlenix.birdsinfo.model.LanguageBird;
import com.dorlenix.birdsinfo.model.Location;
import com.dorlenix.birdsinfo.model.Lookup;
import com.dorlenix.birdsinfo.model.SearchCriteria;
import com.dorlenix.birdsinfo.model.SightingRecord;
import com.dorlenix.birdsinfo.model.Species;

import com.google.maps.android.SphericalUtil;

import common.base.app.util.AdRequestFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RecordDatabase extends SQLiteOpenHelper {
    private static final String TAG = RecordDatabase.class.getSimpleName();

    private static Context appContext;
    private static RecordDatabase instance = null;
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which does nothing, so schema
     * changes reach the device only through copyDatabase.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "recordscore";
    private String databasePath;
    private static RecordStore recordStore = null;

    private RecordDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // This sets the static field, so the context from the first construction is the one
        // copyDatabase uses.
        this.appContext = context;
        databasePath = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
    }


    /**
     * The helper and the store are created together on the first call, and both point at the same
     * file, databasePath + DATABASE_NAME. Later calls return the first instance and ignore their
     * context.
     */
    public static RecordDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new RecordDatabase(context);
            recordStore = new RecordStore(context);
            // This path must stay identical to databasePath in the constructor, or the store and
            // copyDatabase would use different files.
            recordStore.open(context.getDatabasePath(DATABASE_NAME).getPath());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Don't create tables here. We will copy the full tables from DB assets folder.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Not implemented yet
    }

    /**
     * Check whether recordscore database exists or not.
     *
     * @return boolean
     */
    private boolean databaseExists() {
        // getReadableDatabase throws SQLiteException when the file cannot be opened; in that case
        // checkDB stays null and false is returned. An opened handle is closed at once so this
        // check holds nothing open.
        SQLiteDatabase checkDB = null;
        try {
            checkDB = this.getReadableDatabase();
        } catch (SQLiteException e) {
            // database doesn't exists yet.
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Read from InputStream.
     *
     * @param in InputStream
     * @return byte
     */
    private byte[] readStreamBytes(InputStream in) throws IOException {
        // Reads until read returns -1, so the whole stream sits in memory. The stream is left open
        // for the caller to close.
        ByteArrayOutputStream byteArrBuff = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            byteArrBuff.write(buffer, 0, len);
        }
        return byteArrBuff.toByteArray();
    }

    /**
     * Copy recordscore database from assets folder
     * to databases folder (internal) of the device.
     * <p/>
     * This will help to acquire all records from database.
     */
    public void copyDatabase() throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Log.e(TAG, "start - copyDataBase");
        InputStream myInput;
        OutputStream myOutput;
        // Opening the database first creates the databases folder and file if needed, because
        // FileOutputStream cannot create missing folders. The whole asset is then read into
        // memory, passed through AdRequestFactory.decrypt, and written over the file from its first byte, so nothing
        // previously in that file survives the copy.
        if (!this.databaseExists()) {
            // Opening this database will create a recordscore database
            appContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        }
        // Open your local db as the input stream
        myInput = appContext.getAssets().open("db/records.sqlite");

        byte[] dbFileBytes;
        try {
            // Read bytes from database file
            dbFileBytes = readStreamBytes(myInput);

            // Decrypt the database file byte[]
            dbFileBytes = AdRequestFactory.decrypt(dbFileBytes);
        } finally {
            myInput.close();
        }

        // Path to the just created empty db
        String outFileName = databasePath + DATABASE_NAME;
        // The store keeps the same file open: close it and drop stale journals before the copy.
        recordStore.close();
        for (String suffix : new String[]{"-journal", "-wal", "-shm"}) {
            new File(outFileName + suffix).delete();
        }
        // Open the empty db
        myOutput = new FileOutputStream(outFileName);
        try {
            // transfer bytes to the output file
            myOutput.write(dbFileBytes);
            myOutput.flush();
        } finally {
            // Close streams
            myOutput.close();
        }
        recordStore.reset();
        Log.e(TAG, "end - copyDataBase");
    }

    /**
     * Get a list of all hotspots from the store.
     *
     * @return List(Location)
     */
    public List<Location> getAllHotspots() {
        return recordStore.queryAllHotspots(false);
    }

    /**
     * Search hotspots by name or county (at most 10).
     *
     * @param query Search query
     * @return List(Location)
     */
    public List<Location> searchHotspots(String query) {
        // Single quotes are doubled so the query stays inside the SQL literal: "O'Hare" becomes
        // 'O''Hare'. % and _ are not escaped and act as LIKE wildcards. An empty query adds no
        // WHERE and returns the first ten hotspots by name.
        String where = !TextUtils.isEmpty(query) ? String.format("(%s like '%%%s%%' OR %s like '%%%s%%')",
                "name", query.replaceAll("'", "''"), "county", query.replaceAll("'", "''")) : "";
        return getHotspotsFromDB(where, true);
    }

    /**
     * Get a list - Location for specified query condition.
     *
     * @param whereClause String
     * @param isLimitRequired boolean
     * @return List(Location)
     */
    private List<Location> getHotspotsFromDB(String whereClause, boolean isLimitRequired) {
        List<Location> lstLocations = new ArrayList<Location>();
        // Every reader opens the database and closes it in finally, so results are copied into the
        // list before returning and no cursor or handle outlives the call.
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = String.format("SELECT * FROM %s ", "v_hotspots");
            if (!TextUtils.isEmpty(whereClause)) {
                selectQuery += (" WHERE " + whereClause);
            }
            // Results are always sorted by name, and the limit of ten applies after sorting.
            selectQuery += (String.format(" ORDER BY %s", "name"));
            if (isLimitRequired) {
                selectQuery += " LIMIT 10";
            }
            Log.e(TAG, "getHotspotsFromDB = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            // Looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String hotspotId = cursor.getString(cursor.getColumnIndex("hotspotid"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String abbreviation = cursor.getString(cursor.getColumnIndex("abbrv"));
                    String state = cursor.getString(cursor.getColumnIndex("province"));
                    String county = cursor.getString(cursor.getColumnIndex("county"));
                    // Latitude and longitude are read as float, so they carry float precision into
                    // Location.
                    float latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
                    float longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
                    Location hotspot = new Location(hotspotId, name, county, abbreviation, state, latitude, longitude);
                    lstLocations.add(hotspot);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            // Only SQLiteException is caught; rows read before the failure stay in the list, so a
            // partial list can be returned.
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return lstLocations;
    }

    /**
     * Get a list - SearchCriteria for specified query condition.
     *
     * @param condition String
     * @return List(SearchCriteria)
     */
    private List<SearchCriteria> getRecordsFromDB(String condition) {
        List<SearchCriteria> lstCriteria = new ArrayList<SearchCriteria>();
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = String.format("SELECT * FROM %s", "records");
            if (!TextUtils.isEmpty(condition)) {
                selectQuery += (" WHERE " + condition);
            }
            selectQuery += (" ORDER BY recordname");
            Log.e(TAG, "getRecordsFromDB = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            // Looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String recordId = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
                    String categoryId = String.valueOf(cursor.getInt(cursor.getColumnIndex("categoryid")));
                    String name = cursor.getString(cursor.getColumnIndex("recordname"));
                    String scientificName = cursor.getString(cursor.getColumnIndex("scientificname"));
                    String status = cursor.getString(cursor.getColumnIndex("conservationstatus"));
                    String trend = cursor.getString(cursor.getColumnIndex("populationtrend"));
                    int contributorCount = cursor.getInt(cursor.getColumnIndex("contributorcount"));
                    // Every reader of records rows passes the stored count plus one, so a row with
                    // 0 contributors yields 1. New readers should keep the same offset.
                    SearchCriteria criteria = new SearchCriteria(recordId, categoryId, name, scientificName, status, trend, contributorCount + 1);
                    lstCriteria.add(criteria);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return lstCriteria;
    }

    /**
     * Search checklist records by any of their names.
     *
     * @param query Search query
     * @return List(SearchCriteria)
     */
    public List<SearchCriteria> searchCheckListRecords(String query) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(query)) {
            query = query.replaceAll("'", "''");
            list.add(String.format("(%s like '%%%s%%' OR %s like '%%%s%%' OR %s like '%%%s%%' OR %s like '%%%s%%' OR %s like '%%%s%%' OR %s like '%%%s%%')",
                    "recordname", query, "alternatename", query, "temp_recordname", query,
                    "temp_alternatename", query, "scientificname", query, "acronym", query));
        }
        // A single search condition is built, so the AND join leaves it unchanged; an empty query
        // searches all checklist records up to the limit of 20.
        return getCheckListRecordsFromDB(!list.isEmpty() ? TextUtils.join(" AND ", list) : "");
    }

    /**
     * Get a list - SearchCriteria for Checklist only (at most 20).
     *
     * @param condition String
     * @return List(SearchCriteria)
     */
    private List<SearchCriteria> getCheckListRecordsFromDB(String condition) {
        List<SearchCriteria> lstCriteria = new ArrayList<SearchCriteria>();
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = String.format("SELECT * FROM %s", "v_checklistrecords");
            if (!TextUtils.isEmpty(condition)) {
                selectQuery += (" WHERE " + condition);
            }
            selectQuery += (String.format(" ORDER BY %s LIMIT 20", "recordname"));
            Log.e(TAG, "getCheckListRecordsFromDB = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            // Looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String recordId = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
                    String categoryId = String.valueOf(cursor.getInt(cursor.getColumnIndex("categoryid")));
                    String name = cursor.getString(cursor.getColumnIndex("recordname"));
                    String scientificName = cursor.getString(cursor.getColumnIndex("scientificname"));
                    // Any value other than "true", in any letter case, gives false.
                    boolean showThumbnail = cursor.getString(cursor.getColumnIndex("showthumbnail")).equalsIgnoreCase("true");
                    SearchCriteria criteria = new SearchCriteria(recordId, categoryId, name, scientificName, showThumbnail);
                    lstCriteria.add(criteria);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return lstCriteria;
    }

    /**
     * Get a list - StateRecords for specified query condition.
     *
     * @param condition String
     * @return List(Lookup)
     */
    private List<Lookup> getStateRecordsFromDB(String condition) {
        List<Lookup> lstLookup = new ArrayList<Lookup>();
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = String.format("SELECT * FROM %s", "staterecords");
            if (!TextUtils.isEmpty(condition)) {
                selectQuery += (" WHERE " + condition);
            }
            selectQuery += (String.format(" ORDER BY %s, %s", "statetype", "statename"));
            Log.e(TAG, "getStateRecordsFromDB = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            // Looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String state = cursor.getString(cursor.getColumnIndex("statename"));
                    String type = cursor.getString(cursor.getColumnIndex("statetype"));
                    String recordId = cursor.getString(cursor.getColumnIndex("recordid"));
                    String name = cursor.getString(cursor.getColumnIndex("recordname"));
                    // Unlike showthumbnail, this test is case-sensitive: only "yes" in lower case
                    // counts as available.
                    boolean available = cursor.getString(cursor.getColumnIndex("isavailable")).equals("yes");
                    Lookup lookup = new Lookup(state, type, recordId, name, available);
                    lstLookup.add(lookup);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return lstLookup;
    }

    /**
     * Get random pool count.
     *
     * @param fieldName String(FACT | PHOTO)
     * @return int
     */
    private int countRandomPool(String fieldName) {
        int result;
        // Pool sizes come from preferences, not from the database. Any field name other than
        // "FACT", in any case, reads the widget photo count.
        if (fieldName.equalsIgnoreCase("FACT")) {
            result = AppPreferences.getInstance().getFactCount();
        } else {
            result = AppPreferences.getInstance().getWidgetPhotoCount();
        }
        return result;
    }

    /**
     * Get the count for any table present in database.
     *
     * @param tableName String
     * @return int
     */
    private int countTable(String tableName) {
        return countTableWhere(tableName, "");
    }

    /**
     * Get the count for specified table present in database.
     *
     * @param tableName String
     * @param condition String
     * @return int
     */
    private int countTableWhere(String tableName, String condition) {
        int count = 0;
        Cursor cursor = null;
        SQLiteDatabase database = this.getWritableDatabase();
        try {
            // tableName is pasted into the SQL unquoted, so it must be one of the fixed table
            // names used in this class.
            String selectQuery = String.format("SELECT COUNT(1) FROM %s", tableName);
            if (!TextUtils.isEmpty(condition)) {
                selectQuery += (" WHERE " + condition);
            }
            Log.e(TAG, "getRecordCount = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return count;
    }

    /**
     * Get the total number of records available in 'records' table of database.
     *
     * @return int
     */
    public int countRecords() {
        return countTable("records");
    }

    /**
     * Get the total number of categories available in database.
     *
     * @return int
     */
    public int countCategories() {
        return countTable("galleries");
    }

    /**
     * Get the total number of checklists available in the store after resetting it.
     *
     * @return int
     */
    public int refreshAndCountChecklists() {
        // The store is reset before counting, so the count is always taken on a freshly reset
        // store.
        resetStore();
        return recordStore.countChecklists();
    }

    /**
     * Get the total number of stateRecords available in database.
     *
     * @return int
     */
    public int countStateRecords() {
        return countTable("staterecords");
    }

    /**
     * Get the total number of announcements available in database.
     *
     * @return int
     */
    public int countAnnouncements() {
        return countTable("photolocations");
    }

    /**
     * Get the total number of species seen in the given checklist, or in all checklists for "".
     *
     * @param checklistId String
     * @return int
     */
    public int countSpeciesSeen(String checklistId) {
        return recordStore.countSpeciesSeen(checklistId);
    }

    /**
     * Get the total number of sightings available in database.
     *
     * @return int
     */
    public int countSightings() {
        return recordStore.countSightings();
    }

    /**
     * Get the total number of facts available in database.
     *
     * @return int
     */
    public int countFacts() {
        return countRecordFacts(null);
    }

    /**
     * Get the total number of contributors available in database.
     *
     * @return int
     */
    public int countContributors() {
        // One is subtracted to match getContributorsFromDB, which drops the first stored
        // contributor. An empty table gives -1.
        return countTable("contributors") - 1;
    }

    /**
     * Get the total number of favorites available in database.
     *
     * @return int
     */
    public int countFavorites() {
        return recordStore.countFavorites();
    }

    /**
     * Get the total number of threatened (NT, VU, EN & CR) records available in database.
     *
     * @return int
     */
    public int countThreatenedRecords() {
        // Each code is quoted and joined with "','", so four codes give "conservationstatus in
        // ('a','b','c','d')". The order of getThreatenedStatuses does not affect the count.
        return countTableWhere("records", String.format("%s in ('%s')",
                "conservationstatus", TextUtils.join("','",
                        getConservationNames(getThreatenedStatuses()))));
    }

    /**
     * Get similar records of the same family, order and category, excluding given ids.
     *
     * @param selectedRecord SearchCriteria
     * @param excludedIds    Ids to exclude
     * @return List(SearchCriteria)
     */
    public List<SearchCriteria> getSimilarRecords(SearchCriteria selectedRecord,
                                                  List<String> excludedIds) {
        // selectedRecord must carry family and sciorder, as getRecordById and getRecordByName set
        // them; a plain search result does not carry them.
        // Only rows with parentid 0 are returned. Every id in excludedIds goes through
        // toSqlInteger, and one that does not parse becomes NULL inside NOT IN. Under SQL NULL
        // rules that makes the whole test unknown, so no rows come back.
        String where = String.format("%s='%s' AND %s='%s' AND %s=%s AND %s NOT IN (%s) AND %s = 0",
                "family", selectedRecord.getFamily(),
                "sciorder", selectedRecord.getSciOrder(),
                "categoryid", toSqlInteger(selectedRecord.getCategoryId()),
                "recordid", toSqlIntegerList(excludedIds),
                "parentid");
        return getRecordsFromDB(where);
    }

    /**
     * Get child records of the given parent record.
     *
     * @param parentId Parent record id
     * @return List(SearchCriteria)
     */
    public List<SearchCriteria> getChildRecords(String parentId) {
        // A parentId that does not parse becomes NULL, and "parentid=NULL" returns no rows.
        return getRecordsFromDB(String.format("%s=%s", "parentid", toSqlInteger(parentId)));
    }

    /**
     * Get a random widget record offset.
     *
     * @param fieldName   String
     * @param language    Language
     * @param randomIds   List(records)
     * @return int
     */
    private int pickWidgetRecordOffset(String fieldName, Language language,
                                       List<String> randomIds) {
        int recordCount;
        // On the first call the pool size comes from preferences rather than a query. After that
        // it is the number of rows not yet picked. When every row has been picked the count is 0,
        // so the caller's list is cleared in place and the picked store for fieldName is emptied,
        // starting a new cycle. Clearing the caller's list matters: the caller builds its NOT IN
        // clause from that same list after this returns.
        if (randomIds.isEmpty()) { // For the first time.
            recordCount = AppPreferences.getInstance().getWidgetRecordCount(language);
        } else { // Pick next records.
            recordCount = countWidgetRecordsExcluding(language, randomIds);
            if (recordCount == 0) { // Reset the random data
                randomIds.clear();
                recordCount = AppPreferences.getInstance().getWidgetRecordCount(language);
                recordStore.clearPick(fieldName);
            }
        }
        // A zero count is returned as 0. Callers treat an offset of 0 as "nothing to fetch", so
        // the offset is 1-based and callers skip offset - 1 rows.
        if (recordCount == 0) {
            return 0;
        }
        return AdRequestFactory.getRandomOffset(recordCount) + 1;
    }

    /**
     * Get a random fact id offset.
     *
     * @param fieldName String
     * @param randomIds   List(facts)
     * @return int
     */
    private int pickRandomFactOffset(String fieldName, List<String> randomIds) {
        int recordCount;
        // Same cycle as pickWidgetRecordOffset. fieldName "FACT" counts unpicked facts; any other
        // value counts unpicked widget photos. When nothing is left, the caller's list and the
        // stored picks are cleared before the pool is recounted.
        if (randomIds.isEmpty()) { // For the first time.
            recordCount = countRandomPool(fieldName);
        } else { // Pick next one.
            if (fieldName.equalsIgnoreCase("FACT")) {
                recordCount = countRecordFacts(randomIds);
            } else {
                recordCount = countWidgetPhotosExcluding(randomIds);
            }
            if (recordCount == 0) { // Reset the random data
                randomIds.clear();
                recordCount = countRandomPool(fieldName);
                recordStore.clearPick(fieldName);
            }
        }
        // The count is used only when non-zero, and the 1-based result less one is the LIMIT
        // offset of the caller.
        if (recordCount == 0) {
            return 0;
        }
        return AdRequestFactory.getRandomOffset(recordCount) + 1;
    }

    /**
     * Get a single fact record as a credit.
     *
     * @return Credit
     */
    public Credit getRandomRecordFact() {
        Credit credit = null;
        // Pick the random offset out of count;
        String fieldNameFact = "FACT";
        List<String> randomIds = recordStore.queryPickedIds(fieldNameFact);
        int offset = pickRandomFactOffset(fieldNameFact, randomIds);
        // An offset of 0 skips the lookup and the method returns null. pickRandomFactOffset
        // returns 0 whenever the pool is empty after its reset.
        if (offset != 0) {
            SQLiteDatabase database = this.getWritableDatabase();
            Cursor cursor = null;
            try {
                // The exclusion here must quote ids the same way, and test the same column, as
                // countRecordFacts. That count sets the range the offset is drawn from, so a
                // mismatch would give offsets past the end. randomIds may have been cleared by
                // pickRandomFactOffset after a full cycle, in which case no exclusion is added.
                String condition = (randomIds != null && !randomIds.isEmpty())
                        ? String.format(" WHERE bf.%s NOT IN ('%s')",
                        "factid", TextUtils.join("','", randomIds)) : "";
                // Get a single row from database by adding offset and limit to the random results.
                String selectQuery = String.format("SELECT bf.*, b.%s FROM %s bf INNER JOIN %s b ON " +
                                "bf.%s = b.%s %s LIMIT %d,1", "recordname",
                        "recordfacts", "records",
                        "recordid", "recordid",
                        condition, offset - 1);
                // "LIMIT n,1" skips n rows and returns one; with n = 3 it yields the fourth joined
                // row. There is no ORDER BY, so which row sits at a given offset is whatever order
                // SQLite produces for the join.
                Log.e(TAG, "getRandomRecordFact = " + selectQuery);
                cursor = database.rawQuery(selectQuery, null);
                // Get the results
                if (cursor != null && cursor.moveToFirst()) {
                    String factId = String.valueOf(cursor.getInt(cursor.getColumnIndex("factid")));
                    String recordId = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
                    String recordName = cursor.getString(cursor.getColumnIndex("recordname"));
                    String fact = cursor.getString(cursor.getColumnIndex("fact"));
                    // The fact id is recorded as picked only after a row came back. A failed or
                    // empty lookup leaves the picked list as it was.
                    credit = new Credit(recordId, recordName, factId, fact);
                    //Add into used fact ids.
                    recordStore.storePick(fieldNameFact, factId);
                }
            } catch (Exception se) {
                // This catch takes any Exception, not just SQLiteException as the other readers
                // do, so a missing column or a failing storePick is also swallowed and null is
                // returned.
                Log.e(TAG, "Could not create or Open the database");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                database.close();
            }
        }
        return credit;
    }

    /**
     * Get a single widget record (Random)
     *
     * @param language Language
     * @return BirdRecord
     */
    public BirdRecord getRandomWidgetRecord(Language language) {
        BirdRecord birdRecord = null;
        // Each language keeps its own picked ids: a constant FOO is stored under
        // "WIDGET_RECORD_foo".
        String fieldNameWidget = "WIDGET_RECORD_" + language.name().toLowerCase();
        List<String> randomIds = recordStore.queryPickedIds(fieldNameWidget);
        int offset = pickWidgetRecordOffset(fieldNameWidget, language, randomIds);
        if (offset != 0) {
            SQLiteDatabase database = this.getWritableDatabase();
            Cursor cursor = null;
            try {
                // Widget record ids are joined without quotes, so each must be a plain number.
                // They are stored from String.valueOf(getInt(...)) below, which keeps them
                // numeric. The join with records and galleries drops widget rows that lack a
                // matching record or category. The count used for the offset, from
                // countWidgetRecordsExcluding, reads the widget table alone, so an offset can
                // point past the last joined row and return null.
                String condition = (randomIds != null && !randomIds.isEmpty())
                        ? String.format(" WHERE w.%s NOT IN (%s)",
                        "recordid", TextUtils.join(",", randomIds)) : "";
                // Get a single row from database by adding offset and limit to the random results.
                String selectQuery = String.format("select w.*, b.%s, c.%s, b.%s, b.%s, b.%s, " +
                                "b.%s, b.%s, b.%s FROM %s w inner join %s b on w.%s = b.%s inner join %s " +
                                "c on b.%s = c.%s %s LIMIT %d,1",
                        "recordname", "categoryname",
                        "conservationstatus", "populationtrend",
                        "sexes", "size",
                        "food", "migratorystatus",
                        widgetTableName(language), "records",
                        "recordid", "recordid",
                        "galleries", "categoryid",
                        "categoryid", condition, offset - 1);
                Log.e(TAG, "getRandomWidgetRecord = " + selectQuery);
                cursor = database.rawQuery(selectQuery, null);
                // Get the results
                if (cursor != null && cursor.moveToFirst()) {
                    String recordId = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
                    String recordName = cursor.getString(cursor.getColumnIndex("recordname"));
                    String categoryName = cursor.getString(cursor.getColumnIndex("categoryname"));
                    String scientificName = cursor.getString(cursor.getColumnIndex("scientificname"));
                    String habitat = cursor.getString(cursor.getColumnIndex("habitat"));
                    String recordStatus = cursor.getString(cursor.getColumnIndex("conservationstatus"));
                    String recordTrend = cursor.getString(cursor.getColumnIndex("populationtrend"));
                    String recordSexes = cursor.getString(cursor.getColumnIndex("sexes"));
                    String recordSize = cursor.getString(cursor.getColumnIndex("size"));
                    String recordFood = cursor.getString(cursor.getColumnIndex("food"));
                    String migratoryStatus = cursor.getString(cursor.getColumnIndex("migratorystatus"));
                    String regionalName = cursor.getString(cursor.getColumnIndex("regionalname"));
                    // The picked id is stored under the per-language key, so each language cycles
                    // through its own widget table independently.
                    birdRecord = new BirdRecord(recordId, recordName, categoryName, scientificName, habitat, recordStatus,
                            recordTrend, recordSexes, recordSize, recordFood, migratoryStatus, regionalName);
                    //Add into used record ids.
                    recordStore.storePick(fieldNameWidget, recordId);
                }
            } catch (SQLiteException se) {
                Log.e(TAG, "Could not create or Open the database");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                database.close();
            }
        }
        return birdRecord;
    }

    /**
     * Get the total number of widget photos available in database.
     *
     * @return int
     */
    public int countWidgetPhotos() {
        return countWidgetPhotosExcluding(null);
    }

    /**
     * Get the count for wizard/widget records.
     *
     * @param language Language
     * @return int
     */
    public int countWidgetRecords(Language language) {
        return countWidgetRecordsExcluding(language, null);
    }

    /**
     * Get the count for wizard/widget records by excluding given records (next to use).
     *
     * @param language  Language
     * @param randomIds List(Ids)
     * @return int
     */
    public int countWidgetRecordsExcluding(Language language, List<String> randomIds) {
        int count = 0;
        Cursor cursor = null;
        SQLiteDatabase database = this.getWritableDatabase();
        // Create SQL query
        try {
            // The table name follows widgetTableName, so each Language constant needs a matching
            // widgetrecords_ table. Ids are joined unquoted and must be numeric.
            String selectQuery = String.format("SELECT COUNT(1) FROM %s", widgetTableName(language));
            if (randomIds != null && !randomIds.isEmpty()) {
                selectQuery += (String.format(" WHERE %s NOT IN (%s)", "recordid", TextUtils.join(",", randomIds)));
            }
            Log.e(TAG, "getWidgetRecordsCount = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return count;
    }

    /**
     * Get the total number of widget photos available in database by excluding (next to use)
     * given ids.
     *
     * @param randomIds List(ids)
     * @return int
     */
    public int countWidgetPhotosExcluding(List<String> randomIds) {
        int count = 0;
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = String.format("SELECT COUNT(1) FROM %s", "v_widgetphotos");
            if (randomIds != null && !randomIds.isEmpty()) {
                selectQuery += (String.format(" WHERE %s NOT IN (%s)", "photoid", TextUtils.join(",", randomIds)));
            }
            Log.e(TAG, "getWidgetPhotosCount = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return count;
    }

    /**
     * Get the total number of records eligible for fact available in database by excluding
     * (next to use) given ids.
     *
     * @param randomIds List(ids)
     * @return int
     */
    private int countRecordFacts(List<String> randomIds) {
        int count = 0;
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        // Create SQL query
        try {
            // The inner join with records matches the one in getRandomRecordFact, so a fact whose
            // record is missing is neither counted nor selectable. Excluded fact ids are quoted
            // here as there.
            String selectQuery = String.format("SELECT COUNT(bf.%s) FROM %s bf INNER JOIN %s b ON bf.%s = b.%s",
                    "recordid", "recordfacts",
                    "records", "recordid",
                    "recordid");
            if (randomIds != null && !randomIds.isEmpty()) {
                selectQuery += (String.format(" WHERE %s NOT IN ('%s')", "factid", TextUtils.join("','", randomIds)));
            }
            Log.e(TAG, "getRecordFactsCount = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return count;
    }

    /**
     * Return wizard widget table name based on selected language.
     *
     * @param language Language
     * @return String
     */
    private String widgetTableName(Language language) {
        // The table name is the constant name in lower case; renaming a Language constant changes
        // which table is read.
        return "widgetrecords_" + language.name().toLowerCase();
    }

    /**
     * Return the given id as an SQL integer literal, or NULL if it is not an integer.
     *
     * @param value String
     * @return String
     */
    private static String toSqlInteger(String value) {
        // The result is pasted straight into SQL, so only a parsed long ever reaches a query. " 42
        // " becomes "42", "+7" becomes "7", while null, "", "4.2", "abc" or a value beyond the
        // long range become NULL. A comparison such as "recordid = NULL" never matches, so such
        // input returns no rows instead of failing.
        if (value == null) {
            return "NULL";
        }
        try {
            return String.valueOf(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return "NULL";
        }
    }

    /**
     * Return the given ids as a comma separated list of SQL integer literals.
     *
     * @param values List(ids)
     * @return String
     */
    private static String toSqlIntegerList(List<String> values) {
        // An empty list gives an empty string, which makes callers produce "IN ()". Callers that
        // must not match everything either add "0" first or skip the IN condition.
        List<String> result = new ArrayList<>();
        for (String value : values) {
            result.add(toSqlInteger(value));
        }
        return TextUtils.join(",", result);
    }

    /**
     * Search category/threatened records based on status with other given condition.
     *
     * @param categoryId  Category id
     * @param status      Conservation status
     * @param searchField Search target
     * @param matchType   Starts with/ Ends with
     * @param query       Search query
     * @return List(SearchCriteria)
     */
    public List<SearchCriteria> getRecordsByCategory(String categoryId, String status,
                                                     SearchCriteria.SearchField searchField,
                                                     SearchCriteria.MatchMode matchType,
                                                     String query) {
        List<String> list = new ArrayList<>();
        // All conditions are joined with AND; with none given every record is returned, sorted by
        // name.
        if (!TextUtils.isEmpty(categoryId)) {
            list.add(String.format("%s = %s", "categoryid", toSqlInteger(categoryId)));
        }
        if (!TextUtils.isEmpty(status)) {
            list.add(String.format("%s = '%s'", "conservationstatus", status));
        }
        if (!TextUtils.isEmpty(query)) {
            query = query.replaceAll("'", "''");
            if (searchField == SearchCriteria.SearchField.SCIENTIFIC_NAME) {
                String where;
                // STARTS_WITH on "Pica" gives "scientificname like 'Pica%'", ENDS_WITH gives
                // '%Pica', CONTAINS gives '%Pica%'. Any other mode, including null, compares for
                // exact equality. A searchField other than the two handled adds no text condition
                // at all.
                if (matchType == SearchCriteria.MatchMode.STARTS_WITH) {
                    where = String.format("%s like '%s%%'", "scientificname", query);
                } else if (matchType == SearchCriteria.MatchMode.ENDS_WITH) {
                    where = String.format("%s like '%%%s'", "scientificname", query);
                } else if (matchType == SearchCriteria.MatchMode.CONTAINS) {
                    where = String.format("%s like '%%%s%%'", "scientificname", query);
                } else {
                    where = String.format("%s = '%s'", "scientificname", query);
                }
                list.add(where);
            } else if (searchField == SearchCriteria.SearchField.RECORD_ALL_NAMES) {
                String where = String.format("(%s like '%%%s%%' OR %s like '%%%s%%' OR %s like '%%%s%%')",
                        "recordname", query,
                        "alternatename", query,
                        "acronym", query);
                list.add(where);
            }
        }
        String condition = !list.isEmpty() ? TextUtils.join(" AND ", list) : "";
        return getRecordsFromDB(condition);
    }

    /**
     * Search records of stored ids with given status and other given condition.
     *
     * @param status      Conservation status
     * @param searchField Search target
     * @param matchType   Starts with/ Ends with
     * @param query       Search query
     * @return List(SearchCriteria)
     */
    public List<SearchCriteria> getRecordsByFilter(String status,
                                                   SearchCriteria.SearchField searchField,
                                                   SearchCriteria.MatchMode matchType,
                                                   String query) {
        List<String> lstNonFavorites = new ArrayList<>();
        lstNonFavorites.add("0"); // To avoid empty IN clause.
        lstNonFavorites.addAll(recordStore.queryNonFavoriteIds());
        List<String> list = new ArrayList<>();
        // This list always holds at least "0", so the recordid filter is always applied. With no
        // excluded ids only a record with id 0 can match. The stored ids are joined as they are,
        // without going through toSqlIntegerList.
        if (!lstNonFavorites.isEmpty()) {
            list.add(String.format("%s in (%s)", "recordid", TextUtils.join(",", lstNonFavorites)));
        }
        if (!TextUtils.isEmpty(status)) {
            list.add(String.format("%s = '%s'", "conservationstatus", status));
        }
        if (!TextUtils.isEmpty(query)) {
            query = query.replaceAll("'", "''");
            if (searchField == SearchCriteria.SearchField.SCIENTIFIC_NAME) {
                String where;
                if (matchType == SearchCriteria.MatchMode.STARTS_WITH) {
                    where = String.format("%s like '%s%%'", "scientificname", query);
                } else if (matchType == SearchCriteria.MatchMode.ENDS_WITH) {
                    where = String.format("%s like '%%%s'", "scientificname", query);
                } else if (matchType == SearchCriteria.MatchMode.CONTAINS) {
                    where = String.format("%s like '%%%s%%'", "scientificname", query);
                } else {
                    where = String.format("%s = '%s'", "scientificname", query);
                }
                list.add(where);
            } else if (searchField == SearchCriteria.SearchField.RECORD_ALL_NAMES) {
                String where = String.format("(%s like '%%%s%%' OR %s like '%%%s%%' OR %s like '%%%s%%')",
                        "recordname", query,
                        "alternatename", query,
                        "acronym", query);
                list.add(where);
            }
        }
        String condition = !list.isEmpty() ? TextUtils.join(" AND ", list) : "";
        return getRecordsFromDB(condition);
    }

    /**
     * Search records from given id list with other condition.
     *
     * @param ids          List(int)
     * @param searchField  Search target
     * @param matchType    Starts with/ Ends with
     * @param query        Search query
     * @return List(SearchCriteria)
     */
    public List<SearchCriteria> getRecordsByIdsAndSearch(List<String> ids,
                                                         SearchCriteria.SearchField searchField,
                                                         SearchCriteria.MatchMode matchType,
                                                         String query) {
        List<String> list = new ArrayList<>();
        // With an empty ids list no recordid condition is added, so every record matching the
        // search is returned. getRecordsByIdListAndStatus behaves the same way.
        if (!ids.isEmpty()) {
            list.add(String.format("%s in (%s)", "recordid", toSqlIntegerList(ids)));
        }
        if (!TextUtils.isEmpty(query)) {
            query = query.replaceAll("'", "''");
            if (searchField == SearchCriteria.SearchField.SCIENTIFIC_NAME) {
                String where;
                if (matchType == SearchCriteria.MatchMode.STARTS_WITH) {
                    where = String.format("%s like '%s%%'", "scientificname", query);
                } else if (matchType == SearchCriteria.MatchMode.ENDS_WITH) {
                    where = String.format("%s like '%%%s'", "scientificname", query);
                } else if (matchType == SearchCriteria.MatchMode.CONTAINS) {
                    where = String.format("%s like '%%%s%%'", "scientificname", query);
                } else {
                    where = String.format("%s = '%s'", "scientificname", query);
                }
                list.add(where);
            } else if (searchField == SearchCriteria.SearchField.RECORD_ALL_NAMES) {
                String where = String.format("(%s like '%%%s%%' OR %s like '%%%s%%' OR %s like '%%%s%%')",
                        "recordname", query,
                        "alternatename", query,
                        "acronym", query);
                list.add(where);
            }
        }
        String condition = !list.isEmpty() ? TextUtils.join(" AND ", list) : "";
        return getRecordsFromDB(condition);
    }

    /**
     * Get records by category and conservation status.
     *
     * @param categoryId      Category ID
     * @param conservationStatus Conservation status
     * @return List(SearchCriteria)
     */
    public List<SearchCriteria> getRecordsByCategoryAndStatus(String categoryId, String conservationStatus) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(categoryId)) {
            list.add(String.format("%s = %s", "categoryid", toSqlInteger(categoryId)));
        }
        if (!TextUtils.isEmpty(conservationStatus)) {
            list.add(String.format("%s = '%s'", "conservationstatus", conservationStatus));
        }
        String condition = !list.isEmpty() ? TextUtils.join(" AND ", list) : "";
        return getRecordsFromDB(condition);
    }

    /**
     * Search known state/city records based on query.
     *
     * @param nameLike Name filter
     * @return List(Lookup)
     */
    public List<Lookup> getStateRecordsByName(String nameLike) {
        String where = !TextUtils.isEmpty(nameLike) ? String.format("%s like '%%%s%%'",
                "statename", nameLike.replaceAll("'", "''")) : "";
        return getStateRecordsFromDB(where);
    }

    /**
     * Get a checklist by id.
     *
     * @param checklistId Check list id
     * @return Checklist
     */
    public Checklist getChecklistById(String checklistId) {
        return recordStore.findChecklist(checklistId);
    }

    /**
     * Get a list - SearchCriteria from database using given ids.
     *
     * @param recordIds List(ids)
     * @return List(SearchCriteria)
     */
    public List<SearchCriteria> getRecordsByIdList(List<String> recordIds) {
        return getRecordsByIdListAndStatus(recordIds, "");
    }

    /**
     * Get a list - SearchCriteria from database using given ids by status.
     *
     * @param recordIds List(ids)
     * @param status    Conservation status
     * @return List(SearchCriteria)
     */
    public List<SearchCriteria> getRecordsByIdListAndStatus(List<String> recordIds, String status) {
        List<String> list = new ArrayList<>();
        // An empty recordIds list adds no id filter, so every record, or every record with the
        // status, is returned.
        if (!recordIds.isEmpty()) {
            list.add(String.format("%s in (%s)", "recordid", toSqlIntegerList(recordIds)));
        }
        if (!TextUtils.isEmpty(status)) {
            list.add(String.format("%s = '%s'", "conservationstatus", status));
        }
        return getRecordsFromDB(!list.isEmpty() ? TextUtils.join(" AND ", list) : "");
    }

    /**
     * Get a list - SearchCriteria from database for the favorite ids.
     *
     * @return List(SearchCriteria)
     */
    public List<SearchCriteria> getFavoriteRecords() {
        List<SearchCriteria> lstCriteria = new ArrayList<>();
        List<String> lstFavorite = new ArrayList<>();
        lstFavorite.add("0"); // To avoid empty IN clause.
        lstFavorite.addAll(getFavoriteIds());
        // Because "0" is always in the list, an empty favorites list returns no rows, unlike
        // passing an empty list to getRecordsByIdList, which returns all records. A record whose
        // id is 0 would be included here.
        lstCriteria.addAll(getRecordsByIdList(lstFavorite));
        return lstCriteria;
    }

    /**
     * Get a list - SearchCriteria from database for the stored ids with given status.
     *
     * @param status Conservation status
     * @return List(SearchCriteria)
     */
    public List<SearchCriteria> getNonFavoriteRecords(String status) {
        List<SearchCriteria> lstCriteria = new ArrayList<>();
        List<String> lstNonFavorites = new ArrayList<>();
        lstNonFavorites.add("0"); // To avoid empty IN clause.
        lstNonFavorites.addAll(recordStore.queryNonFavoriteIds());
        lstCriteria.addAll(getRecordsByIdListAndStatus(lstNonFavorites, status));
        return lstCriteria;
    }

    /**
     * Get the list of threatened bird species.
     *
     * @return List(ConservationStatus)
     */
    public List<ConservationStatus> getThreatenedStatuses() {
        // Arrays.asList gives a fixed-size list; callers cannot add or remove statuses from it.
        return Arrays.asList(
                ConservationStatus.NEAR_THREATENED, ConservationStatus.VULNERABLE,
                ConservationStatus.ENDANGERED, ConservationStatus.CRITICALLY_ENDANGERED);
    }

    /**
     * Get the list of status names.
     *
     * @param lstStatus list of conservation status
     * @return List(String)
     */
    private List<String> getConservationNames(List<ConservationStatus> lstStatus) {
        List<String> conservationNames = new ArrayList<>();
        for (ConservationStatus status : lstStatus) {
            conservationNames.add(status.getCode());
        }
        return conservationNames;
    }

    /**
     * Get the list of records matching filter conditions.
     *
     * @param query BirdQuery
     * @return List(SearchCriteria)
     */
    public List<SearchCriteria> getRecordsByWizardFilter(BirdQuery query) {
        // The wizard result includes the records column info, stored through setInfo, which
        // getRecordsFromDB does not fill.
        List<SearchCriteria> lstCriteria = new ArrayList<>();
        // Subquery
        String searchQuery = buildWizardQuery(query);
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            Log.e(TAG, "fetchRecordsByWizardFilter = " + searchQuery);
            cursor = database.rawQuery(searchQuery, null);
            // Looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String recordId = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
                    String categoryId = String.valueOf(cursor.getInt(cursor.getColumnIndex("categoryid")));
                    String name = cursor.getString(cursor.getColumnIndex("recordname"));
                    String scientificName = cursor.getString(cursor.getColumnIndex("scientificname"));
                    String status = cursor.getString(cursor.getColumnIndex("conservationstatus"));
                    String trend = cursor.getString(cursor.getColumnIndex("populationtrend"));
                    String info = cursor.getString(cursor.getColumnIndex("info"));
                    int contributorCount = cursor.getInt(cursor.getColumnIndex("contributorcount"));
                    SearchCriteria criteria = new SearchCriteria(recordId, categoryId, name, scientificName, status, trend, contributorCount + 1);
                    criteria.setInfo(info);
                    lstCriteria.add(criteria);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return lstCriteria;
    }

    /**
     * Built wizard query using given tables and conditions.
     *
     * @param query BirdQuery
     * @return String
     */
    private String buildWizardQuery(BirdQuery query) {
        String whereClause = "";
        List<String> conditions = new ArrayList<>();
        // "records_size_color"
        BirdSize birdSize = BirdSize.fromNameOrDefault(query.getSize(), null);
        // A size that fromNameOrDefault does not recognise yields null and adds no condition.
        // valueOf below is reached only for a name that resolved.
        if (birdSize != null) {
            String rscWhere = String.format("" +
                    "select recordid from records_size_color where records_size_color match '%s'", BirdSize.valueOf(query.getSize()).getSearchQuery());
            conditions.add(rscWhere);
        }
        List<String> birdParts = query.getParts();
        // Each part must be the exact name of a BirdColor constant. Any other string makes valueOf
        // throw IllegalArgumentException, which is not caught here or by the caller.
        for (String part : birdParts) {
            String rscWhere = String.format("" +
                    "select recordid from records_size_color where records_size_color match '%s'", BirdColor.valueOf(part).getSearchTerms());
            conditions.add(rscWhere);
        }
        // "records_bill_color"
        BillShape billShape = BillShape.valueOf(query.getBillShape());
        // getBillShape, getBillColor and getLegColor must each hold a constant name; NOT_SURE
        // means "no condition" for that attribute.
        if (billShape != BillShape.NOT_SURE) {
            String rbcWhere = String.format("select recordid from records_bill_color where records_bill_color match '%s'", billShape.getDescription());
            conditions.add(rbcWhere);
        }
        BirdColor billColor = BirdColor.valueOf(query.getBillColor());
        if (billColor != BirdColor.NOT_SURE) {
            String rbcWhere = String.format("" +
                    "select recordid from records_bill_color where records_bill_color match '%s'", billColor.getSearchTerms());
            conditions.add(rbcWhere);
        }
        // "records_leg_color"
        BirdColor legColor = BirdColor.valueOf(query.getLegColor());
        if (legColor != BirdColor.NOT_SURE) {
            String rlcWhere = String.format("" +
                    "select recordid from records_leg_color where records_leg_color match '%s'", legColor.getSearchTerms());
            conditions.add(rlcWhere);
        }
        // Merge all between INTERSECT clause.
        if (!conditions.isEmpty()) {
            whereClause = TextUtils.join(" INTERSECT ", conditions);
        }
        // Every condition is a full-text MATCH subquery returning record ids, and they are
        // combined with INTERSECT, so a record must satisfy all selected criteria. With no
        // condition at all, whereClause stays empty and the statement reads "inner join () vr".
        // SQLite rejects that, so getRecordsByWizardFilter logs the SQLiteException and returns an
        // empty list.
        return String.format("select r.* from records r inner join (%s) vr on r.recordid = vr.recordid", whereClause);
    }

    /**
     * Get stored category list.
     *
     * @return List(Category)
     */
    public List<Category> getCategories() {
        List<Category> lstCategories = new ArrayList<Category>();
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = String.format("SELECT * FROM %s", "galleries");
            Log.e(TAG, "getCategories = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            // Looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String categoryId = String.valueOf(cursor.getInt(cursor.getColumnIndex("categoryid")));
                    String name = cursor.getString(cursor.getColumnIndex("categoryname"));
                    int recordCount = cursor.getInt(cursor.getColumnIndex("recordcount"));
                    Category category = new Category(categoryId, name, recordCount);
                    lstCategories.add(category);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return lstCategories;
    }

    /**
     * Get a category from database.
     *
     * @param categoryId Record category id
     * @return Category
     */
    public Category getCategory(String categoryId) {
        Category category = null;
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = String.format("SELECT * FROM %s WHERE %s = %s",
                    "galleries", "categoryid",
                    toSqlInteger(categoryId));
            Log.e(TAG, "getCategory = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex("categoryname"));
                int recordCount = cursor.getInt(cursor.getColumnIndex("recordcount"));
                category = new Category(categoryId, name, recordCount);
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return category;
    }

    /**
     * Get the list of contributors from the database.
     *
     * @return List(Species)
     */
    public List<Species> getContributors() {
        return getContributorsFromDB("");
    }

    /**
     * Get contributors from database using list of contributor ids.
     *
     * @param contributorIds List(contributor ids)
     * @return List(Species)
     */
    public List<Species> getContributorsByIds(List<String> contributorIds) {
        // An empty list selects contributorid 0 rather than omitting the condition, so it never
        // falls back to all contributors.
        String where = (!contributorIds.isEmpty())
                ? String.format("%s in (%s)", "contributorid", toSqlIntegerList(contributorIds))
                : String.format("%s in (0)", "contributorid");
        return getContributorsFromDB(where);
    }

    /**
     * Get the list of contributors from database with the creators added on top.
     *
     * @param condition String
     * @return List(Species)
     */
    private List<Species> getContributorsFromDB(String condition) {
        List<Species> lstContributors = new ArrayList<Species>();
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = String.format("SELECT * FROM %s ", "contributors");
            if (!TextUtils.isEmpty(condition)) {
                selectQuery += (" WHERE " + condition);
            }
            // The first row under this ordering is the one dropped below, so changing the sort
            // changes which contributor is left out.
            selectQuery += (String.format(" ORDER BY %s, %s desc, %s",
                    "sortorder", "recordcount",
                    "contributorname"));
            Log.e(TAG, "getContributorsFromDB = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            // Looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String contributorId = String.valueOf(cursor.getInt(cursor.getColumnIndex("contributorid")));
                    String name = cursor.getString(cursor.getColumnIndex("contributorname"));
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    String contributorPage = cursor.getString(cursor.getColumnIndex("contributorpage"));
                    int recordCount = cursor.getInt(cursor.getColumnIndex("recordcount"));
                    String level = cursor.getString(cursor.getColumnIndex("level"));
                    Species species = new Species(contributorId, name, address, contributorPage, recordCount, level);
                    lstContributors.add(species);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        // The result always starts with the two fixed creator entries, ids "2" and "3", whatever
        // condition was given. They are followed by the matching rows in SQL order without the
        // first one, which is why countContributors subtracts one.
        List<Species> lstResult = new ArrayList<>();
        lstResult.add(new Species("2", "Alex Morgan", "Springfield, ST", "", 0, "creator"));
        lstResult.add(new Species("3", "Sam Morgan", "Springfield, ST", "", 0, "creator"));

        // The first stored contributor is skipped.
        if (!lstContributors.isEmpty()) {
            lstResult.addAll(lstContributors.subList(1, lstContributors.size()));
        }
        return lstResult;
    }

    /**
     * Get a contributor by id.
     *
     * @param contributorId String
     * @return Species
     */
    public Species getContributorById(String contributorId) {
        Species species = null;
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = String.format("SELECT * FROM %s WHERE %s = %s",
                    "contributors", "contributorid",
                    toSqlInteger(contributorId));
            Log.e(TAG, "getContributorById = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex("contributorname"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                String contributorPage = cursor.getString(cursor.getColumnIndex("contributorpage"));
                int recordCount = cursor.getInt(cursor.getColumnIndex("recordcount"));
                String level = cursor.getString(cursor.getColumnIndex("level"));
                // The id in the result is contributorId as passed in, untrimmed, even though the
                // lookup used its parsed form.
                species = new Species(contributorId, name, address, contributorPage, recordCount, level);
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return species;
    }

    /**
     * Get contribution record ids for selected contributor.
     *
     * @param contributorId Contributor Id
     * @return List(String)
     */
    public List<String> getContributionRecordIds(String contributorId) {
        List<String> lstIds = new ArrayList<String>();
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = String.format("SELECT c.* FROM %s c WHERE c.%s = %s",
                    "recordcontributions", "contributorid", toSqlInteger(contributorId));
            Log.e(TAG, "getContributions = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            // Looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String recordId = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
                    lstIds.add(recordId);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return lstIds;
    }

    /**
     * Get contributor ids for specified record.
     *
     * @param recordId String
     * @return List(String)
     */
    public List<String> getContributorIdsForRecord(String recordId) {
        List<String> lstContributorIds = new ArrayList<String>();
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String whereClause;
            if (!TextUtils.isEmpty(recordId)) {
                whereClause = String.format("b.%s = %s", "recordid", toSqlInteger(recordId));
            } else {
                whereClause = "";
            }
            // Inner joins drop contributions whose contributor or record row is missing. An empty
            // recordId lists contributor ids for all records, which can repeat the same id.
            String selectQuery = String.format("SELECT bc.%s FROM %s bc INNER JOIN %s c ON " +
                            "bc.%s = c.%s INNER JOIN %s b ON bc.%s = b.%s",
                    "contributorid", "recordcontributions",
                    "contributors", "contributorid",
                    "contributorid", "records",
                    "recordid", "recordid");
            if (!TextUtils.isEmpty(whereClause)) {
                selectQuery += (" WHERE " + whereClause);
            }
            selectQuery += (String.format(" ORDER BY c.%s, c.%s", "sortorder",
                    "contributorname"));
            Log.e(TAG, "getContributorsForRecord = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            // Looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String contributorId = cursor.getString(cursor.getColumnIndex("contributorid"));
                    lstContributorIds.add(contributorId);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return lstContributorIds;
    }

    /**
     * Store the server id of a checklist.
     *
     * @param checklistId Check list id
     * @param serverId    Server id
     */
    public void storeChecklistServerId(long checklistId, String serverId) {
        recordStore.storeChecklistServerId(checklistId, serverId);
    }

    /**
     * Fetch the ids of the deleted checklists.
     *
     * @return List(Id)
     */
    public List<String> getDeletedChecklistIds() {
        return recordStore.queryDeletedChecklistIds();
    }

    /**
     * Get the server ids of the deleted checklists.
     *
     * @return List(Id)
     */
    public List<String> getDeletedChecklistServerIds() {
        return recordStore.queryDeletedChecklistServerIds();
    }

    /**
     * Remove the given deleted checklists from database.
     *
     * @param checklistIds List(Ids)
     */
    public void purgeDeletedChecklists(List<String> checklistIds) {
        recordStore.purgeDeletedChecklists(checklistIds);
    }

    /**
     * Delete the given ids from the list of removed favorites.
     *
     * @param recordIds List(Ids)
     */
    public void deleteRemovedFavorites(List<String> recordIds) {
        recordStore.deleteRemovedFavorites(recordIds);
    }

    /**
     * Check whether a checklist id is stored or not.
     *
     * @param checklistId Check list id
     * @return boolean
     */
    public boolean hasChecklist(long checklistId) {
        return recordStore.hasChecklist(checklistId);
    }

    /**
     * Check whether the given server id is stored or not.
     *
     * @param serverId Id
     * @return boolean
     */
    public boolean hasChecklistServerId(String serverId) {
        return recordStore.hasChecklistServerId(serverId);
    }

    /**
     * Check whether the store contains the given record id.
     *
     * @param recordId RecordId
     * @return boolean
     */
    public boolean containsRecord(String recordId) {
        return recordStore.containsRecord(recordId);
    }

    /**
     * Check an announcement available in database or not.
     *
     * @param announcement Announcement
     * @return boolean
     */
    public boolean isAnnouncementStored(Announcement announcement) {
        return recordStore.hasAnnouncement(announcement);
    }

    /**
     * Mark the given checklist as deleted.
     *
     * @param checklistId Check list id
     */
    public void deleteChecklist(long checklistId) {
        recordStore.markChecklistDeleted(checklistId);
    }

    /**
     * Store the server id of a checklist.
     *
     * @param checklistId Check list id
     * @param serverId    Server id
     * @return boolean
     */
    public boolean storeChecklistServerId(String checklistId, String serverId) {
        return recordStore.storeChecklistServerId(checklistId, serverId);
    }

    /**
     * Insert the given id into FavoriteRecords.
     *
     * @param recordId RecordId
     */
    public void addFavorite(String recordId) {
        List<String> lstFavorites = getFavoriteIds();
        // The full favorite list is read before each insert so an id is never added twice.
        // removeFavorite calls the store only when the id is present.
        if (!lstFavorites.contains(recordId)) {
            recordStore.addFavoriteId(recordId);
        }
    }

    /**
     * Delete the given id from FavoriteRecords.
     *
     * @param recordId RecordId
     */
    public void removeFavorite(String recordId) {
        List<String> lstFavorites = getFavoriteIds();
        if (lstFavorites.contains(recordId)) {
            recordStore.removeFavoriteId(recordId);
        }
    }

    /**
     * Get FavoriteRecords from database.
     *
     * @return List(RecordId)
     */
    public List<String> getFavoriteIds() {
        return recordStore.queryFavoriteIds();
    }

    /**
     * Store an announcement into database.
     *
     * @param announcement Announcement
     * @return long
     */
    public long insertAnnouncement(Announcement announcement) {
        return recordStore.insertAnnouncement(announcement);
    }

    /**
     * Get all announcements from database.
     *
     * @return List(Announcement)
     */
    public List<Announcement> getAnnouncements() {
        return recordStore.queryNewestAnnouncements();
    }

    /**
     * Mark the announcement with the given id as read.
     *
     * @param id Announcement id
     */
    public void markAnnouncementRead(String id) {
        recordStore.markAnnouncementRead(id);
    }

    /**
     * Delete the announcement with the given id.
     *
     * @param id Announcement id
     */
    public void deleteAnnouncement(long id) {
        recordStore.deleteAnnouncement(id);
    }

    /**
     * Keep the downloaded image with its announcement.
     *
     * @param announcement Announcement
     * @return boolean
     */
    public boolean saveAnnouncement(Announcement announcement) {
        return recordStore.saveAnnouncementImage(announcement);
    }

    /**
     * Get the number of unread announcements.
     *
     * @return int
     */
    public int getNewHotlistCount() {
        return recordStore.countUnreadAnnouncements();
    }

    /**
     * Get the ids of the removed favorites, stored with flag "Y".
     *
     * @return List(String)
     */
    public List<String> getRemovedFavoriteIds() {
        return recordStore.queryByFlag("Y");
    }

    /**
     * Insert a new checklist with its sightings into database.
     *
     * @param checklist Check list
     * @param sightings Sighting list
     * @return long
     */
    public long insertChecklist(Checklist checklist, List<SightingRecord> sightings) {
        return recordStore.insertChecklist(checklist, sightings);
    }

    /**
     * Update given checklist into database.
     *
     * @param checklist Check list
     * @param sightings Sighting list
     * @return boolean
     */
    public boolean updateChecklist(Checklist checklist, List<SightingRecord> sightings) {
        return recordStore.updateChecklist(checklist, sightings);
    }

    /**
     * Get checklists from database.
     *
     * @return List(Checklist)
     */
    public List<Checklist> getChecklists() {
        return getChecklistsWhere("");
    }

    /**
     * Get checklists from database.
     *
     * @return List(Checklist)
     */
    public List<Checklist> getChecklistsWhere(String whereClause) {
        return recordStore.queryChecklists(whereClause, "");
    }

    /**
     * Search checklists along with given query.
     *
     * @param query Search query
     * @return List(Checklist)
     */
    public List<Checklist> searchChecklists(String query) {
        return recordStore.queryChecklists("", query);
    }

    /**
     * Get the sighting records of the given checklist.
     *
     * @param checklistId Check list id
     * @return List(SightingRecord)
     */
    public List<SightingRecord> getSightings(String checklistId) {
        return recordStore.querySightings(checklistId);
    }

    /**
     * Get all checklists with their sightings from database (One checklist - many sightings).
     *
     * @return List(Pair<Checklist, List<SightingRecord></>>)
     */
    public List<Pair<Checklist, List<SightingRecord>>> getChecklistsWithSightings() {
        List<Pair<Checklist, List<SightingRecord>>> pairs = new ArrayList<>();
        List<Checklist> lstChecklists = recordStore.queryAllChecklists();
        for (Checklist checklist : lstChecklists) {
            List<SightingRecord> lstSightingRecords = recordStore.querySightings(String.valueOf(checklist.getId()));
            // Checklists without any sighting are left out of the result.
            if (!lstSightingRecords.isEmpty()) {
                pairs.add(new Pair<>(checklist, lstSightingRecords));
            }
        }
        return pairs;
    }

    /**
     * Get regional names from database.
     *
     * @param language Language
     * @return List(LanguageBird)
     */
    public List<LanguageBird> getRegionalNames(Language language) {
        return getRegionalNamesFiltered(language, "");
    }

    /**
     * Get filtered regional names from database.
     *
     * @param language  Language
     * @param query     Search query
     * @return List(LanguageBird)
     */
    public List<LanguageBird> getRegionalNamesFiltered(Language language, String query) {
        List<LanguageBird> lstRegionalNames = new ArrayList<LanguageBird>();
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = String.format("SELECT r.*, b.%s FROM %s r INNER JOIN %s b ON " +
                            "r.%s = b.%s WHERE r.%s = '%s'",
                    "recordname", "regionalnames",
                    "records", "recordid",
                    "recordid",
                    "language", language.name().toLowerCase());
            // The search matches the regional name or any of the record's names. Quotes are
            // doubled for the literal; % and _ act as wildcards.
            if (!TextUtils.isEmpty(query)) {
                query = query.replaceAll("'", "''");
                selectQuery += (String.format(" AND (%s like '%%%s%%' OR b.%s like '%%%s%%' OR " +
                                "b.%s like '%%%s%%' OR b.%s like '%%%s%%')",
                        "regionalname", query,
                        "recordname", query,
                        "alternatename", query,
                        "acronym", query));
            }
            selectQuery += (" ORDER BY r.regionalname");
            Log.e(TAG, "getRegionalNames = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            // Looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String recordId = cursor.getString(cursor.getColumnIndex("recordid"));
                    String regionalName = cursor.getString(cursor.getColumnIndex("regionalname"));
                    String recordName = cursor.getString(cursor.getColumnIndex("recordname"));
                    LanguageBird languageBird = new LanguageBird(recordId, recordName, regionalName);
                    lstRegionalNames.add(languageBird);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return lstRegionalNames;
    }

    /**
     * Get regional names of specified record.
     *
     * @param language   Language
     * @param recordName String
     * @return List(String)
     */
    public List<String> getRegionalNamesForRecord(Language language, String recordName) {
        List<String> lstRegionalNames = new ArrayList<>();
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = String.format("SELECT r.* FROM %s r INNER JOIN %s b ON " +
                            "r.%s = b.%s WHERE r.%s = '%s' AND b.%s = '%s'",
                    "regionalnames", "records",
                    "recordid", "recordid",
                    "language", language.name().toLowerCase(),
                    "recordname", recordName.replaceAll("'", "''"));
            Log.e(TAG, "getRegionalNamesForRecord = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            // Looping through all rows and adding to list
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String regionalName = cursor.getString(cursor.getColumnIndex("regionalname"));
                    lstRegionalNames.add(regionalName);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return lstRegionalNames;
    }

    /**
     * Get a record using given name.
     *
     * @param recordName String
     * @return SearchCriteria
     */
    public SearchCriteria getRecordByName(String recordName) {
        SearchCriteria criteria = null;
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Exact name match; when several rows share the name, only the first returned is used.
            String selectQuery = String.format("SELECT * FROM %s WHERE %s = '%s'",
                    "records", "recordname",
                    recordName.replaceAll("'", "''"));
            Log.e(TAG, "getRecordByName = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                String recordId = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
                String categoryId = String.valueOf(cursor.getInt(cursor.getColumnIndex("categoryid")));
                String scientificName = cursor.getString(cursor.getColumnIndex("scientificname"));
                String alternateName = cursor.getString(cursor.getColumnIndex("alternatename"));
                String status = cursor.getString(cursor.getColumnIndex("conservationstatus"));
                String trend = cursor.getString(cursor.getColumnIndex("populationtrend"));
                String info = cursor.getString(cursor.getColumnIndex("info"));
                String webUrl = cursor.getString(cursor.getColumnIndex("weburl"));
                String sexes = cursor.getString(cursor.getColumnIndex("sexes"));
                String sexualDiff = cursor.getString(cursor.getColumnIndex("sexualdiff"));
                String facts = cursor.getString(cursor.getColumnIndex("facts"));
                String threats = cursor.getString(cursor.getColumnIndex("threats"));
                String habitat = cursor.getString(cursor.getColumnIndex("habitat"));
                String foodType = cursor.getString(cursor.getColumnIndex("food"));
                String migratoryStatus = cursor.getString(cursor.getColumnIndex("migratorystatus"));
                String videoId = cursor.getString(cursor.getColumnIndex("videoid"));
                String relatedRecords = cursor.getString(cursor.getColumnIndex("relatedrecords"));
                String visibilityStatus = cursor.getString(cursor.getColumnIndex("visibilitystatus"));
                String nestingPeriod = cursor.getString(cursor.getColumnIndex("nestingperiod"));
                String size = cursor.getString(cursor.getColumnIndex("size"));
                String length = cursor.getString(cursor.getColumnIndex("length"));
                String wildlifeSchedule = cursor.getString(cursor.getColumnIndex("wildlifeschedule"));
                String sciOrder = cursor.getString(cursor.getColumnIndex("sciorder"));
                String family = cursor.getString(cursor.getColumnIndex("family"));
                String acronym = cursor.getString(cursor.getColumnIndex("acronym"));
                int contributorCount = cursor.getInt(cursor.getColumnIndex("contributorcount"));
                criteria = new SearchCriteria(recordId, categoryId, recordName, scientificName, status, trend, contributorCount + 1);
                criteria.setAlternateName(alternateName);
                criteria.setInfo(info);
                criteria.setWebUrl(webUrl);
                criteria.setSexes(sexes);
                criteria.setSexualDiff(sexualDiff);
                criteria.setFacts(facts);
                criteria.setThreats(threats);
                criteria.setHabitat(habitat);
                criteria.setFood(foodType);
                criteria.setMigratoryStatus(migratoryStatus);
                criteria.setVideoId(videoId);
                criteria.noOp(relatedRecords);
                criteria.setVisibilityStatus(visibilityStatus);
                criteria.setNestingPeriod(nestingPeriod);
                criteria.setSize(size);
                criteria.setLength(length);
                criteria.setWildlifeSchedule(wildlifeSchedule);
                criteria.setSciOrder(sciOrder);
                criteria.setFamily(family);
                criteria.setAcronym(acronym);
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return criteria;
    }

    /**
     * Get a record using given record id.
     *
     * @param recordId String
     * @return SearchCriteria
     */
    public SearchCriteria getRecordById(String recordId) {
        SearchCriteria criteria = null;
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = String.format("SELECT * FROM %s WHERE %s = %s",
                    "records", "recordid",
                    toSqlInteger(recordId));
            Log.e(TAG, "getRecordById = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                String categoryId = String.valueOf(cursor.getInt(cursor.getColumnIndex("categoryid")));
                String recordName = cursor.getString(cursor.getColumnIndex("recordname"));
                String scientificName = cursor.getString(cursor.getColumnIndex("scientificname"));
                String alternateName = cursor.getString(cursor.getColumnIndex("alternatename"));
                String status = cursor.getString(cursor.getColumnIndex("conservationstatus"));
                String trend = cursor.getString(cursor.getColumnIndex("populationtrend"));
                String info = cursor.getString(cursor.getColumnIndex("info"));
                String webUrl = cursor.getString(cursor.getColumnIndex("weburl"));
                String sexes = cursor.getString(cursor.getColumnIndex("sexes"));
                String sexualDiff = cursor.getString(cursor.getColumnIndex("sexualdiff"));
                String facts = cursor.getString(cursor.getColumnIndex("facts"));
                String threats = cursor.getString(cursor.getColumnIndex("threats"));
                String habitat = cursor.getString(cursor.getColumnIndex("habitat"));
                String foodType = cursor.getString(cursor.getColumnIndex("food"));
                String migratoryStatus = cursor.getString(cursor.getColumnIndex("migratorystatus"));
                String videoId = cursor.getString(cursor.getColumnIndex("videoid"));
                String relatedRecords = cursor.getString(cursor.getColumnIndex("relatedrecords"));
                String visibilityStatus = cursor.getString(cursor.getColumnIndex("visibilitystatus"));
                String nestingPeriod = cursor.getString(cursor.getColumnIndex("nestingperiod"));
                String size = cursor.getString(cursor.getColumnIndex("size"));
                String length = cursor.getString(cursor.getColumnIndex("length"));
                String wildlifeSchedule = cursor.getString(cursor.getColumnIndex("wildlifeschedule"));
                String sciOrder = cursor.getString(cursor.getColumnIndex("sciorder"));
                String family = cursor.getString(cursor.getColumnIndex("family"));
                String acronym = cursor.getString(cursor.getColumnIndex("acronym"));
                int parentId = cursor.getInt(cursor.getColumnIndex("parentid"));
                int contributorCount = cursor.getInt(cursor.getColumnIndex("contributorcount"));
                // The same columns as getRecordByName, plus parentid. The id stored is recordId as
                // passed in, not the value read back from the row.
                criteria = new SearchCriteria(recordId, categoryId, recordName, scientificName, status, trend, contributorCount + 1);
                criteria.setAlternateName(alternateName);
                criteria.setInfo(info);
                criteria.setWebUrl(webUrl);
                criteria.setSexes(sexes);
                criteria.setSexualDiff(sexualDiff);
                criteria.setFacts(facts);
                criteria.setThreats(threats);
                criteria.setHabitat(habitat);
                criteria.setFood(foodType);
                criteria.setMigratoryStatus(migratoryStatus);
                criteria.setVideoId(videoId);
                criteria.noOp(relatedRecords);
                criteria.setVisibilityStatus(visibilityStatus);
                criteria.setNestingPeriod(nestingPeriod);
                criteria.setSize(size);
                criteria.setLength(length);
                criteria.setWildlifeSchedule(wildlifeSchedule);
                criteria.setSciOrder(sciOrder);
                criteria.setFamily(family);
                criteria.setAcronym(acronym);
                criteria.setParentId(parentId);
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return criteria;
    }

    /**
     * Get the list of all state records.
     *
     * @return List(Lookup)
     */
    public List<Lookup> getStateRecords() {
        return getStateRecordsFromDB("");
    }

    /**
     * Get the list of all hotspots.
     *
     * @return List(Location)
     */
    public List<Location> getHotspots() {
        return getHotspotsFromDB("", false);
    }

    /**
     * Get the first matching hotspot for specified query.
     *
     * @return Location
     */
    public Location getFirstHotspot(String query) {
        // Hotspots for this lookup come from the store, not from v_hotspots in this database.
        List<Location> lstLocations = recordStore.queryHotspots(query, true);
        if (lstLocations.isEmpty()) {
            return null;
        } else {
            return lstLocations.get(0);
        }
    }

    /**
     * Get the nearby hotspots based on current position and radius.
     *
     * @return List(Location)
     */
    public List<Location> getNearbyHotspots(LatLng currentLatLng, double radius) {
        if (currentLatLng == null) {
            return Collections.emptyList();
        }
        double latitude = currentLatLng.latitude;
        double longitude = currentLatLng.longitude;
        // A box of one degree either side of the position narrows the rows in SQL before the
        // per-row distance is computed. For latitude 12.5 the box covers 11.5 to 13.5. A hotspot
        // outside the box is never returned, however large the radius.
        String where = String.format("%s >= " + (latitude - 1) + " AND %s <= " + (latitude + 1) + " AND %s >= " + (longitude - 1) + " AND %s <= " + (longitude + 1), "latitude", "latitude", "longitude", "longitude");
        List<Location> allHotspots = getHotspotsFromDB(where, false);
        List<Location> lstNearbyLocations = new ArrayList<>();
        for (Location location : allHotspots) {
            LatLng destination = new LatLng(location.getLatitude(), location.getLongitude());
            // The value from computeDistanceBetween (metres) is compared with radius, so both must be in the same unit. It
            // is kept on the location through setDistance so the sort below can use it.
            double distance = SphericalUtil.computeDistanceBetween(currentLatLng, destination);
            location.setDistance(distance);
            if (distance <= radius) {
                lstNearbyLocations.add(location);
            }
        }
        if (!lstNearbyLocations.isEmpty()) {
            Collections.sort(lstNearbyLocations, new Comparator<Location>() {
                public int compare(Location o1, Location o2) {
                    // Collections.sort is stable, so equal distances keep their order from the
                    // query, which is by name.
                    return Double.compare(o1.getDistance(), o2.getDistance());
                }
            });
        }
        return lstNearbyLocations;
    }

    /**
     * Find the id of the record whose web url ends with the given url.
     *
     * @param weburl Web url
     * @return String
     */
    public String findRecordIdByUrl(String weburl) {
        String recordId = null;
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            // "like '%url'" matches any weburl ending with the given text, and the first matching
            // row wins. % and _ inside weburl act as wildcards.
            String selectQuery = String.format("SELECT * FROM %s WHERE %s like '%%%s'",
                    "records", "weburl",
                    weburl.replaceAll("'", "''"));
            Log.e(TAG, "getRecordIdByUrl = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            // Get the results
            if (cursor != null && cursor.moveToFirst()) {
                recordId = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return recordId;
    }

    /**
     * Get calls for particular record.
     *
     * @param recordId Record ID
     * @return List(Call)
     */
    public List<Call> getCallsByRecordId(String recordId) {
        // Calls by record id are read from the store, while calls by name and all calls come from
        // this database.
        String where = !TextUtils.isEmpty(recordId) ? String.format("c.%s = %s",
                "recordid", toSqlInteger(recordId)) : "";
        return getCallsFromStore(where);
    }

    /**
     * Get calls of records matching the given name.
     *
     * @param query String
     * @return List(Call)
     */
    public List<Call> getCallsByName(String query) {
        String where = !TextUtils.isEmpty(query) ?
                String.format("b.%s like '%%%s%%'", "recordname",
                        query.replaceAll("'", "''")) : "";
        return getCallsFromDB(where);
    }

    /**
     * Get the call of a record by file name.
     *
     * @param recordId String
     * @param fileName String
     * @return Call
     */
    public Call getCallByRecordAndFile(String recordId, String fileName) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(recordId)) {
            list.add(String.format("c.%s = %s", "recordid", toSqlInteger(recordId)));
        }
        if (!TextUtils.isEmpty(fileName)) {
            list.add(String.format("c.%s = '%s'", "filename", fileName.replaceAll("'", "''")));
        }
        // With neither recordId nor fileName the store is queried without a filter, and the first
        // call it returns is used.
        String whereClause = (!list.isEmpty()) ? TextUtils.join(" AND ", list) : "";
        List<Call> calls = recordStore.queryCalls(whereClause);
        if (calls.isEmpty()) {
            return null;
        } else {
            return calls.get(0);
        }
    }

    /**
     * Check given call is available in database or not.
     *
     * @param call Call
     * @return boolean
     */
    public boolean hasRecordCall(Call call) {
        return recordStore.hasCall(call);
    }

    /**
     * Store the downloaded audio of a call, so that it stays downloaded.
     *
     * @param call Call
     */
    public void updateCall(Call call) {
        recordStore.saveCall(call);
    }

    /**
     * Get calls of all records.
     *
     * @return List(Call)
     */
    public List<Call> getAllCalls() {
        return getCallsFromDB("");
    }

    /**
     * Get filtered calls for particular record.
     *
     * @param whereClause String
     * @return List(Call)
     */
    private List<Call> getCallsFromDB(String whereClause) {
        List<Call> lstCalls = new ArrayList<>();
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        try {
            String selectQuery = String.format("SELECT c.*, b.%s FROM %s c INNER JOIN %s b ON " +
                            "c.%s = b.%s", "recordname",
                    "recordcalls", "records",
                    "recordid", "recordid");
            if (!TextUtils.isEmpty(whereClause)) {
                selectQuery += (" WHERE " + whereClause);
            }
            selectQuery += (String.format(" ORDER BY %s, %s", "recordid", "comment"));
            Log.e(TAG, "getCallsFromDB = " + selectQuery);
            cursor = database.rawQuery(selectQuery, null);
            // Get the results
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String recordId = String.valueOf(cursor.getInt(cursor.getColumnIndex("recordid")));
                    String recordName = cursor.getString(cursor.getColumnIndex("recordname"));
                    String comment = cursor.getString(cursor.getColumnIndex("comment"));
                    String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                    String duration = cursor.getString(cursor.getColumnIndex("duration"));
                    String fileSize = cursor.getString(cursor.getColumnIndex("filesize"));
                    Call call = new Call(recordId, recordName, comment, fileName, duration, fileSize);
                    lstCalls.add(call);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        return lstCalls;
    }

    /**
     * Get filtered calls for particular record from other database.
     *
     * @param whereClause String
     * @return List(Call)
     */
    private List<Call> getCallsFromStore(String whereClause) {
        return recordStore.queryCalls(whereClause);
    }

    /**
     * Reset the store.
     */
    public void resetStore() {
        recordStore.reset();
    }

    /**
     * Remove the duplicate announcements from databases.
     */
    public void removeDuplicateAnnouncements() {
        // Three fixed titles are handled first, each with its own rule for which copy to keep. A
        // general pass then collapses any remaining title duplicates.
        List<Announcement> lstAnnouncements = recordStore.queryAnnouncements();
        List<Long> lstIds;
        String pangolinTitle = "Pangolin - World's most trafficked animal!";
        lstIds = new ArrayList<>();
        for (Announcement announcement : lstAnnouncements) {
            if (pangolinTitle.equalsIgnoreCase(announcement.getTitle())) {
                lstIds.add(announcement.getId());
            }
        }
        if (!lstIds.isEmpty()) {
            // Keep first record and remove others.
            Collections.sort(lstIds);
            // Ids are sorted ascending and the smallest is taken off the delete list, so the
            // earliest id is kept. With a single match the list becomes empty and
            // deleteAnnouncements is still called with it.
            lstIds.remove(0);
            recordStore.deleteAnnouncements(lstIds);
        }
        // Only copies whose message is empty count for this title; copies with a message are never
        // removed here.
        String penchTitle = "Mystical Pench";
        lstIds = new ArrayList<>();
        for (Announcement announcement : lstAnnouncements) {
            if (penchTitle.equalsIgnoreCase(announcement.getTitle())
                    && TextUtils.isEmpty(announcement.getMessage())) {
                lstIds.add(announcement.getId());
            }
        }
        // Runs only with two or more matches. After the sort the largest id is taken off the
        // delete list, so the latest copy is kept; for [4, 9, 12] ids 4 and 9 are deleted.
        if (!lstIds.isEmpty() && lstIds.size() > 1) {
            // Keep last record and remove others.
            Collections.sort(lstIds);
            lstIds.remove(lstIds.size() - 1);
            recordStore.deleteAnnouncements(lstIds);
        }
        String sonGhantaTitle = "Son Ghanta - A rare spectacle within Western Ghats";
        lstIds = new ArrayList<>();
        for (Announcement announcement : lstAnnouncements) {
            if (sonGhantaTitle.equalsIgnoreCase(announcement.getTitle())) {
                lstIds.add(announcement.getId());
            }
        }
        // Same rule as above: two or more matches, keep the largest id, delete the rest.
        if (!lstIds.isEmpty() && lstIds.size() > 1) {
            // Keep last record and remove others.
            Collections.sort(lstIds);
            lstIds.remove(lstIds.size() - 1);
            recordStore.deleteAnnouncements(lstIds);
        }
        // Go for other multiple records.
        lstAnnouncements = recordStore.queryAnnouncements();
        // The announcements are read again so rows deleted above are not grouped and deleted a
        // second time.
        List<Long> lstDuplicatesIds = new ArrayList<>();
        Map<String, List<Long>> map = new HashMap<>();
        for (Announcement announcement : lstAnnouncements) {
            // Titles are grouped case-insensitively, so titles differing only in case count as
            // duplicates.
            String titleKey = announcement.getTitle().toLowerCase();
            List<Long> subList = map.get(titleKey);
            if (subList == null) {
                subList = new ArrayList<>();
                map.put(titleKey, subList);
            }
            subList.add(announcement.getId());
        }
        for (Map.Entry<String, List<Long>> entry : map.entrySet()) {
            List<Long> value = entry.getValue();
            int count = value.size();
            // Every list was created with its first id, so none is empty here. count is taken
            // before the removal.
            if (value.isEmpty()) {
                continue;
            }
            // The id removed is the last one in query order, not the largest id, so which copy
            // survives depends on the order queryAnnouncements returns.
            value.remove(count - 1);
            // Keep last one.
            lstDuplicatesIds.addAll(value);
        }
        // Deletion happens once, after all groups are collected, so the map is built from one
        // consistent read.
        if (!lstDuplicatesIds.isEmpty()) {
            recordStore.deleteAnnouncements(lstDuplicatesIds);
        }
    }

    /**
     * Clears data from the store.
     */
    public void clearStore() {
        recordStore.clearPicks();
    }

}
