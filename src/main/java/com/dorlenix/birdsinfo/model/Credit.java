package com.dorlenix.birdsinfo.model;

public class Credit {
    private String link;
    private String name;

    public Credit(String name, String file, String description, String link) {
        this.name = name;
        this.link = link;
    }

    public String getLink() {
        return this.link;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the name unchanged.
     */
    public String getDisplayName() {
        return getName();
    }

    /**
     * The asset path of the record's picture.
     */
    public String getImage() {
        return String.format("thumbnails/%s.jpg", getName());
    }
}
