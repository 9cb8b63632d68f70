/*
 * Immutable value for one category row: a key, a display name and the number of records in it, all
 * fixed at construction.
 */
package com.dorlenix.birdsinfo.model;

public class Category {
    private String key;
    private String name;
    private int count;

    public Category(String key, String name, int count) {
        this.key = key;
        this.name = name;
        this.count = count;
    }

    public String getKey() {
        return this.key;
    }

    public String getName() {
        return this.name;
    }

    public int getCount() {
        return this.count;
    }
}
