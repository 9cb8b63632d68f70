/*
 * Holds a lookup entry with a title, state type, record id and record name, or a placeholder entry
 * that carries only a title.
 */
package com.dorlenix.birdsinfo.model;

public class Lookup {
    private String recordName;
    private String title;
    private String recordId;
    /**
     * True only for entries built with the single-argument constructor.
     */
    private boolean placeholder = false;
    private String stateType;

    /**
     * Leaves every string null and placeholder false.
     */
    public Lookup() {
    }

    public Lookup(String title, String stateType, String recordId, String recordName, boolean available) {
        this.title = title;
        this.stateType = stateType;
        this.recordId = recordId;
        this.recordName = recordName;
    }

    /**
     * Stores the text as the title, so getRecordId() and getDisplayLabel() return null for this
     * entry.
     */
    public Lookup(String title) {
        this.title = title;
        this.placeholder = true;
    }

    public String getRecordId() {
        return this.recordId;
    }

    public String getRecordName() {
        return this.recordName;
    }

    public String getTitle() {
        return this.title;
    }

    public String getStateType() {
        return this.stateType;
    }

    /**
     * Returns the record id itself, never the record name or the title.
     */
    public String getDisplayLabel() {
        return getRecordId();
    }

    public boolean isPlaceholder() {
        return this.placeholder;
    }
}
