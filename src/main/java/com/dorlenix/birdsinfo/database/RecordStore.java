/*
 * Keeps the user's own data (picks, favorites, checklists with their sightings, downloaded call
 * audio and announcements) in one SQLiteDatabase opened at a given path. open must run before any
 * other method: it creates the folder and file when needed and creates each table only if it is
 * absent, and reset reopens the same path to run that again. Reads use rawQuery with cursors
 * closed by try-with-resources and mapped into model objects, while writes use ContentValues.
 * Several queries join records, recordcalls and v_hotspots, which are not created here. Removed
 * favorites and deleted checklists are only flagged, and they disappear only through explicit
 * purge calls.
 */
package com.dorlenix.birdsinfo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorlenix.birdsinfo.model.Announcement;
import com.dorlenix.birdsinfo.model.Call;
import com.dorlenix.birdsinfo.model.Checklist;
import com.dorlenix.birdsinfo.model.Location;
import com.dorlenix.birdsinfo.model.SightingRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own data (picks, favorites, checklists with their sightings, downloaded calls and
 * announcements), kept in tables of its own inside the same file as the records database.
 * copyDatabase replaces that file, so the tables are created again whenever they are missing.
 */
public class RecordStore {
    /**
     * Base checklist query: each checklist row plus its hotspot's details and a count of its
     * sighting rows as "species". The LEFT JOIN leaves the hotspot columns null when the hotspot
     * code has no match. Callers append WHERE and ORDER BY.
     */
    private static final String CHECKLIST_SELECT = "SELECT o.*, h.name, h.county, h.province, h.abbrv, "
            + "h.latitude, h.longitude, (SELECT COUNT(1) FROM sightings s WHERE s.checklist = o.id) AS species "
            + "FROM checklists o LEFT JOIN v_hotspots h ON h.hotspotid = o.hotspotcode";

    /**
     * Null until open, so every query or write method called before open throws a
     * NullPointerException.
     */
    private SQLiteDatabase database;
    /**
     * Kept by open so that reset can reopen the same file.
     */
    private String path;

    /**
     * The context is not kept; the file location arrives only through open.
     */
    public RecordStore(Context context) {
    }

    public void open(String path) {
        this.path = path;
        // Creates any missing parent folders so CREATE_IF_NECESSARY can make the file in a folder
        // that does not exist yet.
        new java.io.File(path).getParentFile().mkdirs();
        database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        // recordid is the key, so adding the same id again replaces the row. flag 'N' marks a live
        // favorite and 'Y' one removed but not yet deleted.
        database.execSQL("CREATE TABLE IF NOT EXISTS favorites (recordid TEXT PRIMARY KEY, flag TEXT DEFAULT 'N')");
        // There is no key, so the same id can be stored more than once for a field.
        database.execSQL("CREATE TABLE IF NOT EXISTS picks (field TEXT, id TEXT)");
        // checklistid stays '-1' until a server id is stored. deleted = 1 hides the row from every
        // list and count.
        database.execSQL("CREATE TABLE IF NOT EXISTS checklists (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "checklistid TEXT DEFAULT '-1', hotspotcode TEXT, obsdate TEXT, comments TEXT, "
                + "completed INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        database.execSQL("CREATE TABLE IF NOT EXISTS sightings (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "checklist INTEGER, recordid TEXT, count INTEGER, note TEXT)");
        // The composite key allows one stored audio per record and file name, which saveCall's
        // replace relies on.
        database.execSQL("CREATE TABLE IF NOT EXISTS calldata (recordid INTEGER, filename TEXT, data TEXT, "
                + "PRIMARY KEY (recordid, filename))");
        // The image blob stays null until an image is saved for the row.
        database.execSQL("CREATE TABLE IF NOT EXISTS photolocations (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "title TEXT, message TEXT, timestamp TEXT, weburl TEXT, imageurl TEXT, source TEXT, type TEXT, "
                + "expirationdate TEXT, isread INTEGER DEFAULT 0, image BLOB)");
    }

    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Reuses the stored path, so open must have been called before.
     */
    public void reset() {
        close();
        open(path);
    }

    public void clearPicks() {
        database.delete("picks", null, null);
    }

    /**
     * Collects column 0 of each row as a string. Returns an empty list when there are no rows.
     */
    private List<String> queryStrings(String sql, String... args) {
        List<String> list = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        return list;
    }

    /**
     * Returns the first column of the first row, or 0 when there is no row. COUNT queries always
     * return one row.
     */
    private int queryInt(String sql, String... args) {
        try (Cursor cursor = database.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    // Picks for the random fact and widget cycles.

    public List<String> queryPickedIds(String field) {
        // With no ORDER BY, the ids come back in no set order.
        return queryStrings("SELECT id FROM picks WHERE field = ?", field);
    }

    public void storePick(String field, String id) {
        ContentValues values = new ContentValues();
        values.put("field", field);
        values.put("id", id);
        // Appends without checking for an existing pair; clearPick(field) is the way to start a
        // field's cycle over.
        database.insert("picks", null, values);
    }

    public void clearPick(String field) {
        database.delete("picks", "field = ?", new String[]{field});
    }

    // Favorites. A removed favorite keeps its row flagged "Y" until the server delete.

    public void addFavoriteId(String id) {
        ContentValues values = new ContentValues();
        values.put("recordid", id);
        values.put("flag", "N");
        // CONFLICT_REPLACE turns re-adding an id, including one flagged 'Y', into a live 'N' row
        // instead of a key violation.
        database.insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeFavoriteId(String id) {
        ContentValues values = new ContentValues();
        values.put("flag", "Y");
        // Only changes an existing row, so an id never added is left untouched. The row is kept so
        // that queryByFlag("Y") can still list it.
        database.update("favorites", values, "recordid = ?", new String[]{id});
    }

    public List<String> queryFavoriteIds() {
        return queryByFlag("N");
    }

    public List<String> queryByFlag(String flag) {
        // Rows come back in rowid (insertion) order. A replace deletes the old row and inserts a
        // new one, so a re-added favorite moves to the end.
        return queryStrings("SELECT recordid FROM favorites WHERE flag = ? ORDER BY rowid", flag);
    }

    public void deleteRemovedFavorites(List<String> ids) {
        // A null list does nothing. The flag condition keeps any row that was re-added ('N') after
        // its removal.
        if (ids == null) {
            return;
        }
        for (String id : ids) {
            database.delete("favorites", "recordid = ? AND flag = 'Y'", new String[]{id});
        }
    }

    public int countFavorites() {
        return queryInt("SELECT COUNT(1) FROM favorites WHERE flag = 'N'");
    }

    public List<String> queryNonFavoriteIds() {
        // Reads the records table in the same file. Favorites flagged 'Y' count as non-favorites
        // here.
        return queryStrings("SELECT recordid FROM records WHERE recordid NOT IN "
                + "(SELECT recordid FROM favorites WHERE flag = 'N')");
    }

    // Checklists and their sightings.

    public long insertChecklist(Checklist checklist, List<SightingRecord> sightings) {
        ContentValues values = checklistValues(checklist);
        // The server id is written only on insert; updateChecklist leaves it alone, and
        // storeChecklistServerId changes it later.
        values.put("checklistid", checklist.getChecklistId());
        long id = database.insert("checklists", null, values);
        // The new row's local id is what links each sighting to this checklist.
        insertSightings(id, sightings);
        return id;
    }

    public boolean updateChecklist(Checklist checklist, List<SightingRecord> sightings) {
        int rows = database.update("checklists", checklistValues(checklist), "id = ?",
                new String[]{String.valueOf(checklist.getId())});
        // The checklist's sightings are replaced wholesale: all of them are deleted and the given
        // list is reinserted. The list must therefore be complete, and the result reflects only
        // the checklist row update.
        database.delete("sightings", "checklist = ?", new String[]{String.valueOf(checklist.getId())});
        insertSightings(checklist.getId(), sightings);
        return rows > 0;
    }

    private ContentValues checklistValues(Checklist checklist) {
        ContentValues values = new ContentValues();
        // getLocation must be non-null, since only its hotspot code is stored.
        values.put("hotspotcode", checklist.getLocation().getHotspotCode());
        values.put("obsdate", checklist.getDate());
        values.put("comments", checklist.getComments());
        values.put("completed", checklist.isCompleted() ? 1 : 0);
        return values;
    }

    private void insertSightings(long checklistId, List<SightingRecord> sightings) {
        // Inserts one row per sighting in list order, so the autoincrement ids keep that order,
        // which querySightings sorts by.
        for (SightingRecord sighting : sightings) {
            ContentValues values = new ContentValues();
            values.put("checklist", checklistId);
            values.put("recordid", sighting.getRecordId());
            values.put("count", sighting.getCount());
            values.put("note", sighting.getNote());
            database.insert("sightings", null, values);
        }
    }

    public List<Checklist> queryChecklists(String whereSql, String search) {
        List<String> args = new ArrayList<>();
        String sql = CHECKLIST_SELECT + " WHERE o.deleted = 0";
        if (!TextUtils.isEmpty(whereSql)) {
            // whereSql is inserted verbatim inside parentheses, so it must be valid SQL over the
            // aliases o and h.
            sql += " AND (" + whereSql + ")";
        }
        if (!TextUtils.isEmpty(search)) {
            // The search is bound twice as a substring pattern. For example, "oak" becomes "%oak%"
            // and is matched against the hotspot name or the comments.
            sql += " AND (h.name LIKE ? OR o.comments LIKE ?)";
            args.add("%" + search + "%");
            args.add("%" + search + "%");
        }
        // Sorted by newest date first, with ties broken by the higher local id.
        return readChecklists(sql + " ORDER BY o.obsdate DESC, o.id DESC", args.toArray(new String[0]));
    }

    public List<Checklist> queryAllChecklists() {
        // Unlike queryChecklists, this takes no filter and returns the oldest local id first.
        return readChecklists(CHECKLIST_SELECT + " WHERE o.deleted = 0 ORDER BY o.id");
    }

    public Checklist findChecklist(String localId) {
        // Looks up by local id even when the checklist is soft-deleted, unlike the list queries.
        List<Checklist> list = readChecklists(CHECKLIST_SELECT + " WHERE o.id = ?", localId);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<Checklist> readChecklists(String sql, String... args) {
        List<Checklist> list = new ArrayList<>();
        try (Cursor c = database.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                // Columns are read by name from the joined row. The hotspot fields come from
                // v_hotspots and are null when no hotspot matched.
                list.add(new Checklist(c.getLong(c.getColumnIndex("id")),
                        c.getString(c.getColumnIndex("checklistid")),
                        c.getString(c.getColumnIndex("hotspotcode")),
                        c.getString(c.getColumnIndex("name")),
                        c.getString(c.getColumnIndex("county")),
                        c.getString(c.getColumnIndex("abbrv")),
                        c.getString(c.getColumnIndex("province")),
                        c.getFloat(c.getColumnIndex("latitude")),
                        c.getFloat(c.getColumnIndex("longitude")),
                        c.getString(c.getColumnIndex("obsdate")),
                        c.getString(c.getColumnIndex("comments")),
                        c.getInt(c.getColumnIndex("species")),
                        c.getInt(c.getColumnIndex("completed")) == 1));
            }
        }
        return list;
    }

    public List<SightingRecord> querySightings(String localId) {
        List<SightingRecord> list = new ArrayList<>();
        // The LEFT JOIN keeps sightings whose record is missing, leaving their name fields null.
        try (Cursor c = database.rawQuery("SELECT s.*, r.recordname, r.scientificname FROM sightings s "
                + "LEFT JOIN records r ON r.recordid = s.recordid WHERE s.checklist = ? ORDER BY s.id", new String[]{localId})) {
            while (c.moveToNext()) {
                list.add(new SightingRecord(c.getLong(c.getColumnIndex("id")),
                        c.getString(c.getColumnIndex("recordid")),
                        c.getString(c.getColumnIndex("recordname")),
                        c.getString(c.getColumnIndex("scientificname")),
                        c.getInt(c.getColumnIndex("count")),
                        c.getString(c.getColumnIndex("note")), false));
            }
        }
        return list;
    }

    /**
     * The row and its sightings stay until purgeDeletedChecklists, and every count and list query
     * filters on deleted = 0.
     */
    public void markChecklistDeleted(long localId) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        database.update("checklists", values, "id = ?", new String[]{String.valueOf(localId)});
    }

    /**
     * Server ids of the checklists deleted here; "-1" stands for one never sent.
     */
    public List<String> queryDeletedChecklistServerIds() {
        return queryStrings("SELECT checklistid FROM checklists WHERE deleted = 1");
    }

    /**
     * Local ids of the checklists deleted here.
     */
    public List<String> queryDeletedChecklistIds() {
        return queryStrings("SELECT id FROM checklists WHERE deleted = 1");
    }

    /**
     * Purges the given deleted checklists (local ids) with their sightings.
     */
    public void purgeDeletedChecklists(List<String> localIds) {
        for (String id : localIds) {
            // The deleted = 1 guard below protects only the checklist row, not its sightings, so
            // the ids passed in should come from queryDeletedChecklistIds.
            database.delete("sightings", "checklist = ?", new String[]{id});
            database.delete("checklists", "id = ? AND deleted = 1", new String[]{id});
        }
    }

    public void storeChecklistServerId(long localId, String serverId) {
        // Converts the id to the string form that the bound selection argument needs.
        storeChecklistServerId(String.valueOf(localId), serverId);
    }

    public boolean storeChecklistServerId(String localId, String serverId) {
        ContentValues values = new ContentValues();
        values.put("checklistid", serverId);
        // Returns true only when a row with that local id exists.
        return database.update("checklists", values, "id = ?", new String[]{localId}) > 0;
    }

    public boolean hasChecklistServerId(String serverId) {
        // Also matches checklists that are soft-deleted.
        return queryInt("SELECT COUNT(1) FROM checklists WHERE checklistid = ?", serverId) > 0;
    }

    public boolean hasChecklist(long localId) {
        return queryInt("SELECT COUNT(1) FROM checklists WHERE id = ?", String.valueOf(localId)) > 0;
    }

    public boolean containsRecord(String recordId) {
        // Only live checklists count, so a record seen only in deleted checklists gives false.
        return queryInt("SELECT COUNT(1) FROM sightings s INNER JOIN checklists o ON o.id = s.checklist "
                + "WHERE o.deleted = 0 AND s.recordid = ?", recordId) > 0;
    }

    public int countChecklists() {
        return queryInt("SELECT COUNT(1) FROM checklists WHERE deleted = 0");
    }

    /**
     * Species recorded in the given checklist, or in all checklists for "".
     */
    public int countSpeciesSeen(String localId) {
        String sql = "SELECT COUNT(DISTINCT s.recordid) FROM sightings s INNER JOIN checklists o "
                + "ON o.id = s.checklist WHERE o.deleted = 0";
        // For null or "" this counts distinct records across all live checklists, otherwise only
        // within that checklist. For example, the same record sighted in two checklists counts
        // once overall.
        return TextUtils.isEmpty(localId) ? queryInt(sql) : queryInt(sql + " AND o.id = ?", localId);
    }

    public int countSightings() {
        // Counts sighting rows, so the same record seen in two checklists counts twice, unlike
        // countSpeciesSeen.
        return queryInt("SELECT COUNT(1) FROM sightings s INNER JOIN checklists o ON o.id = s.checklist "
                + "WHERE o.deleted = 0");
    }

    // Hotspots of the user's checklists, with their checklist count.

    public List<Location> queryAllHotspots(boolean limit) {
        return queryHotspots("", limit);
    }

    /**
     * The hotspot with the given code or whose name matches; all the checklists' hotspots for "".
     */
    public List<Location> queryHotspots(String query, boolean limit) {
        List<Location> list = new ArrayList<>();
        // Each hotspot row carries a count of the live checklists that use it.
        String sql = "SELECT h.*, (SELECT COUNT(1) FROM checklists o WHERE o.deleted = 0 AND o.hotspotcode = h.hotspotid) "
                + "AS checklists FROM v_hotspots h";
        String[] args = null;
        if (TextUtils.isEmpty(query)) {
            // With no query, the result is limited to hotspots used by live checklists.
            sql += " WHERE h.hotspotid IN (SELECT hotspotcode FROM checklists WHERE deleted = 0)";
        } else {
            // With a query, a hotspot matches by exact code or by name substring, so hotspots with
            // zero checklists can appear.
            sql += " WHERE h.hotspotid = ? OR h.name LIKE ?";
            args = new String[]{query, "%" + query + "%"};
        }
        // Sorted by name. When limit is set, only the first 10 rows are returned.
        sql += " ORDER BY h.name" + (limit ? " LIMIT 10" : "");
        try (Cursor c = database.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                list.add(new Location(c.getString(c.getColumnIndex("hotspotid")),
                        c.getString(c.getColumnIndex("name")),
                        c.getString(c.getColumnIndex("county")),
                        c.getString(c.getColumnIndex("abbrv")),
                        c.getString(c.getColumnIndex("province")),
                        c.getFloat(c.getColumnIndex("latitude")),
                        c.getFloat(c.getColumnIndex("longitude")),
                        c.getLong(c.getColumnIndex("checklists")), ""));
            }
        }
        return list;
    }

    // Calls with their downloaded audio.

    public List<Call> queryCalls(String where) {
        List<Call> list = new ArrayList<>();
        // The INNER JOIN drops calls whose record is missing. The LEFT JOIN on calldata leaves
        // data null for calls that have not been downloaded.
        String sql = "SELECT c.*, b.recordname, d.data FROM recordcalls c INNER JOIN records b ON c.recordid = b.recordid "
                + "LEFT JOIN calldata d ON d.recordid = c.recordid AND d.filename = c.filename";
        if (!TextUtils.isEmpty(where)) {
            // where is appended verbatim and may use the aliases c, b and d.
            sql += " WHERE " + where;
        }
        try (Cursor c = database.rawQuery(sql + " ORDER BY c.recordid, c.comment", null)) {
            while (c.moveToNext()) {
                Call call = new Call(c.getString(c.getColumnIndex("recordid")),
                        c.getString(c.getColumnIndex("recordname")),
                        c.getString(c.getColumnIndex("comment")),
                        c.getString(c.getColumnIndex("filename")),
                        c.getString(c.getColumnIndex("duration")),
                        c.getString(c.getColumnIndex("filesize")));
                String data = c.getString(c.getColumnIndex("data"));
                // Null data means not downloaded, so the Call keeps its constructed state.
                if (data != null) {
                    call.setData(data);
                    call.setDownloaded(true);
                }
                list.add(call);
            }
        }
        return list;
    }

    public boolean hasCall(Call call) {
        return queryInt("SELECT COUNT(1) FROM calldata WHERE recordid = ? AND filename = ?",
                call.getRecordId(), call.getFileName()) > 0;
    }

    public void saveCall(Call call) {
        ContentValues values = new ContentValues();
        values.put("recordid", call.getRecordId());
        values.put("filename", call.getFileName());
        values.put("data", call.getData());
        // Replaces any earlier audio stored for the same record and file name.
        database.insertWithOnConflict("calldata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Announcements.

    public long insertAnnouncement(Announcement announcement) {
        ContentValues values = new ContentValues();
        values.put("title", announcement.getTitle());
        values.put("message", announcement.getMessage());
        values.put("timestamp", announcement.getTimestamp());
        values.put("weburl", announcement.getWebUrl());
        values.put("imageurl", announcement.getImageUrl());
        values.put("source", announcement.getSource());
        values.put("type", announcement.getType());
        values.put("expirationdate", announcement.getExpirationDate());
        values.put("isread", announcement.isRead() ? 1 : 0);
        values.put("image", announcement.getImage());
        // Returns the new row id, or -1 if the insert fails. No duplicate check is made here;
        // hasAnnouncement, which matches title and timestamp, is that check.
        return database.insert("photolocations", null, values);
    }

    public boolean hasAnnouncement(Announcement announcement) {
        return queryInt("SELECT COUNT(1) FROM photolocations WHERE title = ? AND timestamp = ?",
                announcement.getTitle(), announcement.getTimestamp()) > 0;
    }

    public List<Announcement> queryAnnouncements() {
        return queryAnnouncements("SELECT * FROM photolocations ORDER BY id");
    }

    /** Newest first, for the notifications screen. */
    public List<Announcement> queryNewestAnnouncements() {
        return queryAnnouncements("SELECT * FROM photolocations ORDER BY id DESC");
    }

    private List<Announcement> queryAnnouncements(String sql) {
        List<Announcement> list = new ArrayList<>();
        try (Cursor c = database.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                Announcement announcement = new Announcement(c.getLong(c.getColumnIndex("id")),
                        c.getString(c.getColumnIndex("title")),
                        c.getString(c.getColumnIndex("message")),
                        c.getString(c.getColumnIndex("timestamp")),
                        c.getString(c.getColumnIndex("weburl")),
                        c.getString(c.getColumnIndex("imageurl")),
                        c.getString(c.getColumnIndex("source")),
                        c.getString(c.getColumnIndex("type")), c.getInt(c.getColumnIndex("isread")) == 1);
                announcement.setExpirationDate(c.getString(c.getColumnIndex("expirationdate")));
                // The stored flag is based on whether the image column is null, so an announcement
                // without a saved image reports false.
                announcement.setImageStored(!c.isNull(c.getColumnIndex("image")));
                announcement.setImage(c.getBlob(c.getColumnIndex("image")));
                list.add(announcement);
            }
        }
        return list;
    }

    public void deleteAnnouncements(List<Long> ids) {
        for (Long id : ids) {
            deleteAnnouncement(id);
        }
    }

    public void deleteAnnouncement(long id) {
        database.delete("photolocations", "id = ?", new String[]{String.valueOf(id)});
    }

    public void markAnnouncementRead(String id) {
        ContentValues values = new ContentValues();
        values.put("isread", 1);
        // Marks the row read, so countUnreadAnnouncements no longer counts it.
        database.update("photolocations", values, "id = ?", new String[]{id});
    }

    public boolean saveAnnouncementImage(Announcement announcement) {
        ContentValues values = new ContentValues();
        values.put("image", announcement.getImage());
        // Writes only the image column. Returns false when no row has the announcement's id.
        return database.update("photolocations", values, "id = ?",
                new String[]{String.valueOf(announcement.getId())}) > 0;
    }

    public int countUnreadAnnouncements() {
        return queryInt("SELECT COUNT(1) FROM photolocations WHERE isread = 0");
    }
}
