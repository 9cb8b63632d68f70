package com.dorlenix.birdsinfo.model;

import org.json.JSONObject;

public class SightingPhoto {
    private String comments;
    private String fileName;
    private String userName;
    private String recordId;
    private String userId;
    private boolean bundled;
    private boolean vertical;

    public SightingPhoto() {
    }

    public SightingPhoto(String recordId, String userId, String fileName, String comments, boolean bundled, boolean vertical, String userName) {
        this.recordId = recordId;
        this.userId = userId;
        this.fileName = fileName;
        this.comments = comments;
        this.bundled = bundled;
        this.vertical = vertical;
        this.userName = userName;
    }

    public SightingPhoto(JSONObject json) {
        // JSON photos are never bundled and get an empty userId. vertical is true only when
        // Orientation equals "vertical" exactly, with matching case. A UserId of "1" blanks the
        // user name.
        this(json.optString("RecordId"), "", json.optString("PhotoUrl"), json.optString("Comments"), false, "vertical".equals(json.optString("Orientation")), json.optString("UserId").equals("1") ? "" : json.optString("UserName"));
    }

    public String getUserName() {
        return this.userName;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getComments() {
        return this.comments;
    }

    public String getImageUrl() {
        if (isBundled()) {
            return String.format("file:///android_asset/photos/%s/%s", getRecordId(), getFileName());
        }
        // The file name is appended right after the host, with no separator added.
        return String.format("http://%s%s", "www.field-notes.example", getFileName());
    }

    public String getRecordId() {
        return this.recordId;
    }

    public String getUserId() {
        return this.userId;
    }

    public boolean isBundled() {
        return this.bundled;
    }

    public boolean isVertical() {
        return this.vertical;
    }
}
