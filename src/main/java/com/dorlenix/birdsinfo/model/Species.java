/*
 * Holds a species entry's id, name, address, contributor page, record count and level, all fixed
 * at construction, and derives a PNG file name from the id.
 */
package com.dorlenix.birdsinfo.model;

public class Species {
    private String name;
    private String id;
    private String address;
    private String level;
    private int recordCount;
    private String contributorPage;

    /**
     * The parameter order differs from the field order: id comes before name, and recordCount
     * comes before level, with both after contributorPage.
     */
    public Species(String id, String name, String address, String contributorPage, int recordCount, String level) {
        this.name = name;
        this.id = id;
        this.address = address;
        this.level = level;
        this.recordCount = recordCount;
        this.contributorPage = contributorPage;
    }

    public String getName() {
        return this.name;
    }

    public String getId() {
        return this.id;
    }

    public String getAddress() {
        return this.address;
    }

    public String getContributorPage() {
        return this.contributorPage;
    }

    public String getLevel() {
        return this.level;
    }

    public int getRecordCount() {
        return this.recordCount;
    }

    /**
     * Builds "<id>.png" from getId(), for example "101.png". An empty id gives ".png".
     */
    public String getImageFileName() {
        return String.format("%s.png", getId());
    }
}
