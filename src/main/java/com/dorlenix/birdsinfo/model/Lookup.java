package com.dorlenix.birdsinfo.model;

public class Lookup {
    private String description;
    private String key;
    private String label;
    /**
     * False unless the single-argument constructor is used.
     */
    private boolean placeholder = false;
    private String value;

    public Lookup() {
    }

    public Lookup(String key, String value, String label, String description, boolean placeholder) {
        this.key = key;
        this.value = value;
        this.label = label;
        this.description = description;
    }

    /**
     * Stores the text as the key, not the label, so getLabel() and getDisplayLabel() return null
     * for this entry.
     */
    public Lookup(String label) {
        this.key = label;
        this.placeholder = true;
    }

    public String getLabel() {
        return this.label;
    }

    public String getDescription() {
        return this.description;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public String getDisplayLabel() {
        return getLabel();
    }

    public boolean isPlaceholder() {
        return this.placeholder;
    }
}
