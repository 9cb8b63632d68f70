/*
 * Holds an announcement's title, message, links, source and type, plus state that can change
 * later: the read flag, the image bytes, the image-stored flag and the expiration date. Values
 * come either from the full constructor or from a JSON object, and optString turns any missing key
 * there into an empty string.
 */
package com.dorlenix.birdsinfo.model;

import org.json.JSONObject;

public class Announcement {
    /**
     * Stays null until setImage is called, because neither constructor fills it.
     */
    private byte[] image;
    private String message;
    private long id;
    /**
     * Starts false from both constructors and changes only through setImageStored. It is set
     * independently of image, so the flag and the bytes can disagree.
     */
    private boolean imageStored;
    private String source;
    private boolean read;
    private String title;
    private String type;
    private String webUrl;
    private String timestamp;
    private String imageUrl;
    private String expirationDate;

    /**
     * Leaves image null, imageStored false and expirationDate null.
     */
    public Announcement(long id, String title, String message, String timestamp, String webUrl, String imageUrl, String source, String type, boolean read) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.timestamp = timestamp;
        this.webUrl = webUrl;
        this.imageUrl = imageUrl;
        this.source = source;
        this.type = type;
        this.read = read;
    }

    /**
     * JSON-built announcements always start with id -1 and read false. expirationDate is set
     * only here and stays null from the other constructor.
     */
    public Announcement(JSONObject json) {
        // Keys are capitalised, as in "Title" and "WebUrl", and a missing key yields an empty
        // string rather than null.
        this(-1, json.optString("Title"), json.optString("Message"), json.optString("Timestamp"), json.optString("WebUrl"), json.optString("ImageUrl"), json.optString("Source"), json.optString("Type"), false);
        // A missing ExpirationDate key gives an empty string here.
        this.expirationDate = json.optString("ExpirationDate");
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public String getExpirationDate() {
        return this.expirationDate;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getWebUrl() {
        return this.webUrl;
    }

    public byte[] getImage() {
        return this.image;
    }

    public long getId() {
        return this.id;
    }

    public String getSource() {
        return this.source;
    }

    public String getMessage() {
        return this.message;
    }

    public String getTitle() {
        return this.title;
    }

    public String getType() {
        return this.type;
    }

    public boolean isImageStored() {
        return this.imageStored;
    }

    public boolean isRead() {
        return this.read;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setImageStored(boolean imageStored) {
        this.imageStored = imageStored;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
