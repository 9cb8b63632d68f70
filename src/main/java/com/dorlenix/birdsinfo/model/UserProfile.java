/*
 * Parses a user JSON string into an id, a name, an email, a type and a thumbnail byte array, all
 * inside the constructor. On a JSONException the id is set to null and the error is logged.
 * Because optString never returns null, a null getUserId follows such an exception. Thumbnail
 * values are packed into bytes by keeping the low eight bits of each number.
 */
package com.dorlenix.birdsinfo.model;

import android.text.TextUtils;
import android.util.Log;

import com.dorlenix.birdsinfo.helpers.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
    private String email;
    private byte[] thumbnail;
    private String userId;
    private String userName;
    private String userType;

    public UserProfile(String userJson) {
        try {
            JSONObject json = new JSONObject(userJson);
            this.userId = json.optString("UserId");
            this.userName = json.optString("UserName");
            String pageUrl = String.format("http://%s%s", "www.field-notes.example", json.optString("PageUrl"));
            String address = json.optString("Address");
            this.email = json.optString("Email");
            this.userType = json.optString("UserType");
            String profileText = json.optString("ProfileText");
            String date = json.optString("CDate");
            if (!TextUtils.isEmpty(date)) {
                DateUtils.parseDate(date);
            }
            // Thumbnail must be present as an array. A missing key makes optJSONArray return null,
            // and the NullPointerException from length() is not a JSONException, so it leaves the
            // constructor.
            JSONArray arr = json.optJSONArray("Thumbnail");
            this.thumbnail = new byte[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                // Each element must be an Integer, or the cast throws ClassCastException. Masking
                // with 255 keeps the low eight bits, so 200 becomes the byte -56 and 300 becomes
                // 44.
                this.thumbnail[i] = (byte) (((Integer) arr.get(i)).intValue() & 255);
            }
        } catch (JSONException e) {
            // Fields assigned before the failure keep their values; only userId is cleared.
            this.userId = null;
            Log.e("User", "Error", e);
        }
    }

    public String getEmail() {
        return this.email;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public byte[] getThumbnail() {
        return this.thumbnail;
    }

    public String getUserType() {
        return this.userType;
    }
}
