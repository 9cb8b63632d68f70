/*
 * Pairs a record id with a fact text, and derives a display name and a thumbnail asset path from
 * that id.
 */
package com.dorlenix.birdsinfo.model;

public class Credit {
    private String fact;
    private String recordId;

    public Credit(String recordId, String recordName, String factId, String fact) {
        this.recordId = recordId;
        this.fact = fact;
    }

    public String getFact() {
        return this.fact;
    }

    public String getRecordId() {
        return this.recordId;
    }

    /**
     * Returns the record id unchanged.
     */
    public String getDisplayName() {
        return getRecordId();
    }

    /**
     * The asset path of the record's picture.
     */
    public String getImage() {
        // For record id "abc" this returns "thumbnails/abc.jpg". A null id formats as
        // "thumbnails/null.jpg".
        return String.format("thumbnails/%s.jpg", getRecordId());
    }
}
