/*
 * Holds a blog post's title, link, image link and author. It is built either from raw values or
 * from a JSON object with Post-prefixed keys.
 */
package com.dorlenix.birdsinfo.model;

import org.json.JSONObject;

public class BlogPost {
    private String author;
    private String imageUrl;
    private String title;
    private String url;

    public BlogPost(String title, String url, String imageUrl, String date, String author) {
        this.title = title;
        this.url = url;
        this.imageUrl = imageUrl;
        this.author = author;
    }

    public BlogPost(JSONObject json) {
        // Reads the keys in the same order as the constructor's parameters. Any missing key gives
        // an empty string.
        this(json.optString("PostTitle"),
                json.optString("PostUrl"),
                json.optString("PostImage"),
                json.optString("PostDate"),
                json.optString("Author"));
    }

    public String getAuthor() {
        return this.author;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }
}
