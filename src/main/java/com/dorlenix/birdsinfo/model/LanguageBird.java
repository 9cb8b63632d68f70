/*
 * Immutable pairing of a record's id and name with its name in a regional language; getBirdName
 * returns the record name, getRegionalName the regional one.
 */
package com.dorlenix.birdsinfo.model;

public class LanguageBird {
    private String recordId;
    private String recordName;
    private String regionalName;

    public LanguageBird(String recordId, String recordName, String regionalName) {
        this.recordId = recordId;
        this.recordName = recordName;
        this.regionalName = regionalName;
    }

    public String getRecordId() {
        return this.recordId;
    }

    public String getBirdName() {
        return this.recordName;
    }

    public String getRegionalName() {
        return this.regionalName;
    }
}
