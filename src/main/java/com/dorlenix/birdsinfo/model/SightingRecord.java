/*
 * Holds the tally for one record: its id, a name, a comma-separated list of names, a count, a note
 * and a flagged state. It is built either from values or from a JSON object. getShortName and
 * toString derive display text from these fields.
 */
package com.dorlenix.birdsinfo.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class SightingRecord {
    private String recordId;
    private String name;
    private String allNames;
    private String note;
    private int count;
    private boolean flagged;

    public SightingRecord(long id, String recordId, String name, String allNames, int count, String note, boolean flagged) {
        this.recordId = recordId;
        this.name = name;
        this.allNames = allNames;
        this.count = count;
        this.note = note;
        this.flagged = flagged;
    }

    public SightingRecord(JSONObject json) {
        // JSON-built records start flagged, with empty name and all-names.
        this.flagged = true;
        this.recordId = json.optString("RecordId");
        this.name = "";
        this.allNames = "";
        this.note = json.optString("Comments");
        // A note equal to "anyType{}", in any letter case, becomes an empty string.
        if ("anyType{}".equalsIgnoreCase(this.note)) {
            this.note = "";
        }
        // TotalCount must hold a decimal integer. A missing key gives "", and Integer.parseInt
        // then throws NumberFormatException out of the constructor.
        this.count = Integer.parseInt(json.optString("TotalCount"));
    }

    public String getNote() {
        return this.note;
    }

    /**
     * Returns the text before the first comma: "A,  B" first has the comma plus two spaces
     * collapsed to "A,B", then splits to "A". A list without a comma comes back whole, and a null
     * allNames throws NullPointerException.
     */
    public String getShortName() {
        String names = getAllNames();
        if (names.contains(",")) {
            names = names.replaceAll(",  ", ",");
            names = names.split(",")[0];
        }
        return names;
    }

    public int getCount() {
        return this.count;
    }

    public String getRecordId() {
        return this.recordId;
    }

    public String getRecordKey() {
        return this.recordId;
    }

    public String getName() {
        return this.name;
    }

    public String getAllNames() {
        return this.allNames;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    @Override
    public String toString() {
        String note;

        if (!TextUtils.isEmpty(getNote())) {
            note = " - " + getNote();
        } else {
            note = "";
        }
        // With name "X", names "A, B", count 3 and note "seen twice", this gives "X (A) - 3 - seen
        // twice". An empty or null note drops the last part.
        return String.format("%s (%s) - %d%s", getName(), getShortName(), getCount(), note);
    }
}
