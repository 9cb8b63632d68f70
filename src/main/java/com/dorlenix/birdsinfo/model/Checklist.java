/*
 * Describes a checklist: a local id, a checklist id, a Location built from hotspot fields, a date,
 * comments, a count and a completed flag. The two shorter constructors delegate to the full one
 * with empty strings, zero coordinates, count 0 and completed false. The JSON constructor fills
 * only the hotspot code, date and comments, and marks the checklist completed.
 */
package com.dorlenix.birdsinfo.model;

import org.json.JSONObject;

public class Checklist {
    private String checklistId;
    private String comments;
    private int count;
    private String date;
    private long id;
    private Location location;
    private boolean completed;

    /**
     * Gives id -1 and empty fields throughout. Only the date can be changed afterwards, through
     * setDate.
     */
    public Checklist() {
        this(-1, "", "", "", "", "", "", 0.0f, 0.0f, "", "", 0, false);
    }

    public Checklist(long id, String checklistId, String hotspotCode, String date, String comments) {
        this(id, checklistId, hotspotCode, "", "", "", "", 0.0f, 0.0f, date, comments, 0, false);
    }

    public Checklist(long id, String checklistId, String hotspotCode, String name, String region, String state, String country, float lat, float lng, String date, String comments, int count, boolean completed) {
        this.id = id;
        this.checklistId = checklistId;
        // Each checklist gets its own new Location, whose names and coordinates come only from
        // these arguments.
        this.location = new Location(hotspotCode, name, region, state, country, lat, lng);
        this.date = date;
        this.comments = comments;
        this.count = count;
        this.completed = completed;
    }

    public Checklist(JSONObject json) {
        // Uses -1, the same id the no-argument constructor gives.
        this.id = -1;
        this.checklistId = json.optString("CheckListId");
        this.location = new Location(json.optString("HotspotCode"), "", "", "", "", 0.0f, 0.0f);
        this.date = json.optString("ObservationDate");
        this.comments = json.optString("Comments");
        // A comments value equal to "anyType{}", in any letter case, is replaced by an empty
        // string, so callers see "" instead of that literal.
        if ("anyType{}".equalsIgnoreCase(this.comments)) {
            this.comments = "";
        }
        this.count = 0;
        // JSON checklists start completed with count 0, whereas the shorter constructors pass
        // false.
        this.completed = true;
    }

    public String getDate() {
        return this.date;
    }

    public long getId() {
        return this.id;
    }

    public String getComments() {
        return this.comments;
    }

    public String getChecklistId() {
        return this.checklistId;
    }

    public Location getLocation() {
        return this.location;
    }

    public int getCount() {
        return this.count;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
