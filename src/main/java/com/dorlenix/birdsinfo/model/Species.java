package com.dorlenix.birdsinfo.model;

public class Species {
    private String commonName;
    private String code;
    private String description;
    private String group;
    private int rank;
    private String scientificName;

    public Species(String code, String commonName, String description, String scientificName, int rank, String group) {
        this.commonName = commonName;
        this.code = code;
        this.description = description;
        this.group = group;
        this.rank = rank;
        this.scientificName = scientificName;
    }

    public String getCommonName() {
        return this.commonName;
    }

    public String getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    public String getScientificName() {
        return this.scientificName;
    }

    public String getGroup() {
        return this.group;
    }

    public int getRank() {
        return this.rank;
    }

    /**
     * Builds "<code>.png" from getCode(), for example "HOSP.png". An empty code gives ".png".
     */
    public String getImageFileName() {
        return String.format("%s.png", new Object[]{getCode()});
    }
}
