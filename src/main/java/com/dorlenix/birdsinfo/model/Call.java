/*
 * Carries one audio recording's listing data and, once fetched, its audio. The constructor fills
 * only the listing fields, so downloaded starts false and data starts null until the setters run.
 * getSoundSource is meant to be read after setData.
 */
package com.dorlenix.birdsinfo.model;

public class Call {
    private String recordId;
    private String recordName;
    private String comment;
    private String fileName;
    private String duration;
    private String fileSize;
    private boolean downloaded;
    private String data;

    public Call(String recordId, String recordName, String comment, String fileName, String duration, String fileSize) {
        this.recordId = recordId;
        this.recordName = recordName;
        this.comment = comment;
        this.fileName = fileName;
        this.duration = duration;
        this.fileSize = fileSize;
    }

    public String getRecordId() {
        return this.recordId;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getName() {
        return this.recordName;
    }

    public String getComments() {
        return this.comment;
    }

    public String getDetails() {
        // Joins the two display strings with a spaced dash, e.g. "0:32" and "1.2 MB" give "0:32 -
        // 1.2 MB".
        return String.format("%s - %s", this.duration, this.fileSize);
    }

    public String getUrl() {
        // The host is fixed and the file name is appended unescaped, so it must already be a valid
        // path segment.
        return String.format("http://%s/%s", "www.field-notes.example", this.fileName);
    }

    public boolean isDownloaded() {
        return this.downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getData() {
        return this.data;
    }

    /**
     * Base64 of the downloaded audio.
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * The stored audio as a data URI for MediaPlayer.setDataSource.
     */
    public String getSoundSource() {
        // Before setData this yields the prefix followed by the text null.
        return "data:audio/mpeg;base64," + this.data;
    }
}
